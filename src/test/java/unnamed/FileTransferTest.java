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
		// Set before any session starts, so MicroEmulator's file roots are made under temp;
		// restored after the class.
		System.setProperty("user.home", temp.getPath());
		roots = new File(temp, ".microemulator/filesystem");
		// one root, c/, holding the folder up/ with the file to upload
		new File(roots, "c/up").mkdirs();
		FileOutputStream note = new FileOutputStream(new File(roots, "c/up/note.txt"));
		// 26 bytes, the size the upload reports.
		note.write("uploaded bytes 0123456789\n".getBytes());
		note.close();
	}

	@AfterClass
	public static void restoreHome() throws Exception {
		System.setProperty("user.home", home);
		// Reverse order deletes files before the folders that hold them.
		Files.walk(temp.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
	}

	@Test
	public void savedDownloadIsWrittenToTheChosenFolderAndCancelAnswers0() throws Exception {
		SessionRun run = new SessionRun("download.txt", 1);
		run.key(Canvas.FIRE); // the folder browser lists the root c/
		run.key(Canvas.FIRE); // opens c/
		run.key(-6); // takes c/ as the folder
		run.key(-6); // Save
		run.await("116 file \"hello.txt\" ok=1");
		final File saved = new File(roots, "c/hello.txt");
		// The saved file is compared with the bytes of download.txt.
		final byte[] sent = Files.readAllBytes(new File("stubs/sessions/download.txt").toPath());
		// Waits until the whole file is written before comparing contents.
		Harness.await(() -> saved.length() == sent.length);
		assertArrayEquals(sent, Files.readAllBytes(saved.toPath()));
		Thread.sleep(300);
		run.key(-7); // Cancel on the second dialog
		run.await("116 file \"again.txt\" ok=0");
	}

	@Test
	public void uploadSendsNoneWithoutAFileThenTheChosenFile() throws Exception {
		SessionRun run = new SessionRun("upload.txt", 1);
		run.key(Canvas.DOWN);
		run.key(Canvas.FIRE); // Send, no file chosen
		run.await("100 submit screen=1 button=21 [20 tag 13 none]");
		run.key(Canvas.UP);
		run.key(Canvas.FIRE); // the browser lists the root c/
		run.key(Canvas.FIRE); // opens c/: ../ and up/ first
		run.key(Canvas.DOWN);
		run.key(Canvas.FIRE); // opens up/
		run.key(Canvas.DOWN);
		run.key(Canvas.FIRE); // chooses note.txt
		run.key(Canvas.DOWN);
		run.key(Canvas.FIRE); // Send
		run.await("100 submit screen=1 button=21 [20 tag 13 \"note.txt\" 26 bytes]");
	}
}
