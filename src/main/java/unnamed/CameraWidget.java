package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import uclient.Main.UMidlet;

// Widget that shows the camera feed, doubles as a button and takes a snapshot
public final class CameraWidget
	extends Widget
	implements Runnable
{
	/**
	 * Player state is static and shared by every camera widget; the probe below runs once per
	 * process.
	 */
	private static Player player = null;
	private static VideoControl videoControl = null;
	private static boolean initialized = false;
	private static boolean supported = false;
	private static String snapshotEncoding = "encoding=jpeg";
	private String caption = null;
	private String fallbackCaption = null;
	private int maxHeight = 0;
	private Button textBlock = null;
	private ScrollPane placeholder = null;
	private byte[] snapshotData = null;
	private Image snapshotImage = null;
	
	// For the worker thread
	private boolean running = false;

	public CameraWidget(Theme theme, int width, int maxHeight, String caption, String fallbackCaption, String supportedCaption)
	{
		this.width = width;
		this.maxHeight = maxHeight;
		this.caption = caption;
		this.fallbackCaption = fallbackCaption;
		this.theme = theme;
		this.textBlock = new Button(theme, this.caption, width / 2, width);
		
		this.placeholder = new ScrollPane(theme, width, 0, 2, false);

		// Only initialize once
		if(initialized == false)
		{
			initialized = true;
			// Set before the probe, so a failed probe is not retried by later instances.
			supported = false;
			
			try
			{
				// Connect to the camera
				String[] urls = { "capture://image", "capture://video" };
	
				// Stops at the first locator that yields a video control, so image capture is
				// preferred over video.
				for(int i = 0; i < urls.length; i++)
				{
					// Create a player instance
					try
					{
						player = Manager.createPlayer(urls[i]);

						player.realize();
						
						// Get the video control
						videoControl = (VideoControl) player.getControl("VideoControl");
					}
					catch(Exception e)
					{
					}
					
					// Stop at the first locator that gives a video control
					if(videoControl != null)
						break;
					
					// Free resources before trying next one
					if(player != null)
					{
						try
						{
							player.deallocate();
						}
						catch(Exception e)
						{
						}
					}
				}
				
				if(videoControl != null)
				{
					videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, screen);
					supported = true;
	
					// Check for encoding formats
					String encodings = System.getProperty("video.snapshot.encodings");
					// With neither jpeg nor jpg listed the encoding becomes null, leaving
					// getSnapshot to use its default.
					if(encodings.indexOf("jpeg") < 0)
					{
						if(encodings.indexOf("jpg") >= 0)
							snapshotEncoding = "encoding=jpg";
						else
							snapshotEncoding = null;
					}
				}
			}
			catch(Exception e)
			{
			}
		}

		// Plumb in unsupported warning
		new HtmlLayout(0,
			supported? supportedCaption: UMidlet.langStrings[20],
			theme, placeholder);
	}

	public final void paint(Graphics g, int left, int top, byte flags)
	{
		int y = top + 1;
		
		if(snapshotImage != null)
		{
			g.drawImage(snapshotImage,
					left + (width - snapshotImage.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);
			// The two pixels added here keep paint, getHeight and containsPoint aligned; change them
			// together.
			y += snapshotImage.getHeight() + 2;
		}
		else
		{
			placeholder.paint(g, left, y, (byte) 0);
			y += placeholder.getHeight();
		}

		textBlock.paint(g, left + (width - textBlock.getWidth()) / 2, y, flags);
	}
	
	public final boolean isSelectable()
	{
		return true;
	}

	public final int getType()
	{
		return 10;
	}

	public final int getHeight()
	{
		if(snapshotImage == null)
			return (textBlock.getHeight() + placeholder.getHeight() + 1);
		else
			return (textBlock.getHeight() + snapshotImage.getHeight() + 2 + 1);
	}

	public final int getMinSize()
	{
		return 0;
	}

	public final int getFocusTop()
	{
		return textBlock.getHeight();
	}
	
	private static void stopPlayer()
	{
		try
		{
			videoControl.setVisible(false);
			player.stop();
			player.deallocate();
		}
		catch(Exception e)
		{
		}
	}

	private static boolean startPlayer()
	{
		if(!supported)
			return false;
		
		try
		{
			player.start();
			videoControl.setDisplayLocation(0, 0);
			videoControl.setDisplaySize(screen.width, screen.height);
			videoControl.setVisible(true);
			return true;
		}
		catch(Exception e)
		{
		}
		
		return false;
	}

	public final int handleKey(int key)
	{
		if(key == 7)
		{
			// Take the snapshot in the background
			if(running)
				new Thread(this).start();

			// Hand the keys back to the form; the snapshot thread repaints
			if(parent != null)
				parent.releaseActive();
		}
		else if(key == 1 || key == 2)
		{
			// Allow garbage collection
			if(running)
				stopPlayer();
			
			running = false;
			
			if(parent != null)
				parent.releaseActive();
		}

		return 0;
	}

	public final void activate()
	{
		// Start the camera video feed
		if(!running && startPlayer())
			running = true;
		else if(parent != null)
			parent.releaseActive();
	}

	public final byte[] getSnapshotData()
	{
		return snapshotData;
	}

	public final void run()
	{
		try
		{
			// The caption switches to the fallback only on the first snapshot.
			boolean first = (snapshotData == null);
			byte[] temp = null;
			
			// Stop the feed
			videoControl.setVisible(false);
			
			// Take the snapshot from the camera
			snapshotData = temp = videoControl.getSnapshot(snapshotEncoding);

			stopPlayer();
			
			// Show the text block for upload
			if(first)
				textBlock = new Button(theme, fallbackCaption, width / 2, width);

			// Scale the snapshot to fit
			Image big = Image.createImage(temp, 0, temp.length);
			int bigWidth = big.getWidth(), bigHeight = big.getHeight();
			// Fit to width first, then cap by height; a 640x480 shot into width 160 gives 160x120,
			// but maxHeight 100 gives 133x100.
			int smallWidth = width, smallHeight = width * bigHeight / bigWidth;

			// Scale down small image if too big
			if(smallHeight > maxHeight)
			{
				smallHeight = maxHeight;
				smallWidth = maxHeight * bigWidth / bigHeight;
			}

			// Scale the image down pixel by pixel
			Image small = Image.createImage(smallWidth, smallHeight);
			Graphics smallG = small.getGraphics();
			int x, y;

			for(y = 0; y < smallHeight; y++)
			{
				for(x = 0; x < smallWidth; x++)
				{
					// Nearest neighbour sampling: each target pixel copies one source pixel.
					smallG.drawRegion(big,
							x * bigWidth / smallWidth, y * bigHeight / smallHeight,
							1, 1,
							Sprite.TRANS_NONE,
							x, y,
							Graphics.TOP | Graphics.LEFT);
				}
			}

			// Cache the scaled down image for later
			snapshotImage = Image.createImage(small);

			if(screen != null)
				screen.requestRepaint();
		}
		catch(Exception e)
		{
			stopPlayer();
		}
		
		// Reset even on failure, so a later activation can restart the feed.
		running = false;
	}

	protected final boolean containsPoint(int x, int y)
	{
		if(snapshotImage != null)
			y -= snapshotImage.getHeight() + 2;
		else
			y -= placeholder.getHeight();
			
		// Translates the point into the text block's frame, matching the offsets used in paint.
		x -= (width - textBlock.getWidth()) / 2;
		y--;
		return textBlock.containsPoint(x, y);
	}
}
