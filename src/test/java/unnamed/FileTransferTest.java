package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Comparator;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import uclient.Main.ClientCanvas;
import uclient.Main.Harness;

/**
 * File download (stubs/sessions/download.txt) and the file upload field (upload.txt), through
 * MicroEmulator's JSR-75 files, whose roots are folders under user.home.
 */
public class FileTransferTest {

	private static String home;
	private static File temp;
	private static File roots;

	@BeforeClass
	public static void temporaryHome() throws Exception {
		home = System.getProperty("user.home");
		temp = Files.createTempDirectory("uclient-home").toFile();
		System.setProperty("user.home", temp.getPath());
		roots = new File(temp, ".microemulator/filesystem");
		// one root, c/, holding the folder up/ with the file to upload
		new File(roots, "c/up").mkdirs();
		FileOutputStream note = new FileOutputStream(new File(roots, "c/up/note.txt"));
		note.write("uploaded bytes 0123456789\n".getBytes());
		note.close();
	}

	@AfterClass
	public static void restoreHome() throws Exception {
		System.setProperty("user.home", home);
		Files.walk(temp.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
	}

	private static ClientCanvas show(Harness.Server server) throws Exception {
		final ClientCanvas canvas = Harness.start(server.port);
		Harness.await(() -> canvas.getActiveScreen() != null && canvas.getActiveScreen().getId() == 1);
		Thread.sleep(300);
		return canvas;
	}

	@Test
	public void savedDownloadIsWrittenToTheChosenFolderAndCancelAnswers0() throws Exception {
		Harness.Server server = new Harness.Server("download.txt");
		ClientCanvas canvas = show(server);
		int fire = canvas.getKeyCode(Canvas.FIRE);
		Harness.press(canvas, fire); // the folder browser lists the root c/
		Harness.press(canvas, fire); // opens c/
		Harness.press(canvas, -6); // takes c/ as the folder
		Harness.press(canvas, -6); // Save
		server.await("116 file \"hello.txt\" ok=1");
		final File saved = new File(roots, "c/hello.txt");
		final byte[] sent = Files.readAllBytes(new File("stubs/sessions/download.txt").toPath());
		Harness.await(() -> saved.length() == sent.length);
		assertArrayEquals(sent, Files.readAllBytes(saved.toPath()));
		Thread.sleep(300);
		Harness.press(canvas, -7); // Cancel on the second dialog
		server.await("116 file \"again.txt\" ok=0");
	}

	@Test
	public void uploadSendsNoneWithoutAFileThenTheChosenFile() throws Exception {
		Harness.Server server = new Harness.Server("upload.txt");
		ClientCanvas canvas = show(server);
		int fire = canvas.getKeyCode(Canvas.FIRE);
		Harness.press(canvas, canvas.getKeyCode(Canvas.DOWN));
		Harness.press(canvas, fire); // Send, no file chosen
		server.await("100 submit screen=1 button=21 [20 tag 13 none]");
		Harness.press(canvas, canvas.getKeyCode(Canvas.UP));
		Harness.press(canvas, fire); // the browser lists the root c/
		Harness.press(canvas, fire); // opens c/: ../ and up/ first
		Harness.press(canvas, canvas.getKeyCode(Canvas.DOWN));
		Harness.press(canvas, fire); // opens up/
		Harness.press(canvas, canvas.getKeyCode(Canvas.DOWN));
		Harness.press(canvas, fire); // chooses note.txt
		Harness.press(canvas, canvas.getKeyCode(Canvas.DOWN));
		Harness.press(canvas, fire); // Send
		server.await("100 submit screen=1 button=21 [20 tag 13 \"note.txt\" 26 bytes]");
	}
}
