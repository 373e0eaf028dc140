/*
 * Application singleton that owns the native emulator core, loaded from the "spectrum" library,
 * and runs it on a background thread. startEmulation spawns a thread running runEmulation, which
 * executes one frame per pass, copies the screen into the view, and paces itself either by
 * blocking audio writes or by a 20 ms wait. stopEmulation clears running and spins until the
 * thread sets finished. Other threads hand work to that loop through volatile flags: saveSnapshot
 * raises wantSnapshotSave and waits while the loop writes the file. The file loaders read whole
 * files into byte arrays, pass them to native parsers and report result codes as toasts.
 */
package uk.org.milero.spectrum;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class GcatSpectrumApp extends Application {
	
	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	private static GcatSpectrumApp instance;
	
	public static GcatSpectrumApp getInstance() {
		return instance;
	}
	
	private Input input;
	
	public Input getInput() {
		return input;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// Integer division comes first: densityDpi 160 gives (160/3)*2 = 53*2 = 106.
		input = new Input((dm.densityDpi / 3) * 2);
		// The native core is started before any other native call.
		startup();
		lastBase = "";
		lastI = 1;
		lastTapeLoaded = "<No tape attached>";
		soundOn = true;
		fastLoad = true;
		audio = null;
		// One frame of sound: 15600 samples per second times 20 ms is 312 one-byte mono samples.
		audioBuffer = new byte[312];
		running = false;
		finished = false;
		speedLoading = false;
		frameCount = 0;
		wantSnapshotSave = false;
		snapshotResult = "";
	}
	
	public boolean isFastLoadingEnabled() {
		return fastLoad;
	}
	public void setFastLoadingEnabled(boolean f) {
		fastLoad = f;
	}
	public boolean getSoundOn() {
		return soundOn;
	}
	public void setSoundOn(boolean so) {
		soundOn = so;
	}
	private boolean fastLoad;
	private boolean soundOn;
	/**
	 * Written by the UI thread and read by the emulation thread, hence volatile.
	 */
	private volatile boolean running;
	private volatile boolean finished;
	private boolean speedLoading;
	private int frameCount;
	
	private volatile boolean wantSnapshotSave;
	private volatile String snapshotResult;

	private SpectrumView view;
	
	private void screenUpdate() {
		int[] specScreen = view.getSpecScreen();
		// Scale argument is 1 when the view asks for scaling down, otherwise 0.
		getScreenPixels(specScreen, view.scaleDown() ? 1 : 0);
		view.postInvalidate();
	}
	
	private AudioTrack audio;
	private byte[] audioBuffer;
	
	/**
	 * audio stays null when sound is off, during speed loading, or if creating the track fails,
	 * and a null track makes runEmulation pace itself with the clock.
	 */
	private void startAudio() {
		audio = null;
		if (soundOn && !speedLoading) {
			try {
				audio = new AudioTrack(AudioManager.STREAM_MUSIC,
						15600, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT, 4096, AudioTrack.MODE_STREAM);
				audio.play();
			} catch (Exception e) {
				audio = null;
			}
		}
	}
	
	private void runEmulation() {
		long startTime = System.currentTimeMillis();
		while (running) {
			execute();
			if (speedLoading) {
				// While fast loading, only redraw every 8th frame
				if ((frameCount & 7) == 0) screenUpdate();
				// Once the tape stops, normal speed resumes: audio starts and the clock is reset
				// so the first paced frame is not cut short.
				if (!isTapePlaying()) {
					speedLoading = false;
					startAudio();
					startTime = System.currentTimeMillis();
				}
			} else {
				screenUpdate();
				if (audio == null) {			
					// No audio to pace us, so wait for the 20ms frame time
					long now = System.currentTimeMillis();
					// Yields in a loop rather than sleeping, holding about 50 frames per second.
					while (now - startTime < 20) {
						Thread.yield();
						now = System.currentTimeMillis();
					}
					startTime = now;
				} else {
					// In streaming mode write blocks until the data is taken, so 312 bytes at
					// 15600 Hz paces each frame to 20 ms.
					getAudioData(audioBuffer);
					audio.write(audioBuffer, 0, audioBuffer.length);
				}
			}
			// Saving between frames means the core is not executing during the save; the flag is
			// cleared only afterwards, so the waiting caller sees snapshotResult already set.
			if (wantSnapshotSave) {
				doSaveSnapshot();
				wantSnapshotSave = false;
			}
			// Only its low three bits are used, so wrapping on overflow is harmless.
			frameCount++;
		}
		finished = true;
	}
	
	public void startEmulation(SpectrumView v) {
		view = v;
		speedLoading = false;
		// Speed loading is chosen once per start, and only when a tape is already playing.
		if (fastLoad && isTapePlaying()) speedLoading = true;
		startAudio();
		running = true;
		// Reset before the thread starts so stopEmulation waits for this new thread.
		finished = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				runEmulation();
			}
			
		}).start();
	}
	
	public void stopEmulation() {
		// Does nothing when not running, so repeated stops are harmless.
		if (running) {
			running = false;
			while (!finished) Thread.yield();
			// The track is released only after the loop has ended, so no write can still be using
			// it.
			if (audio != null) {
				audio.stop();
				audio.release();
				audio = null;
			}
		}
	}
	
	private void messageBox(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	protected String lastBase;
	protected int lastI;
	
	/**
	 * Returns the first unused numbered name: base "jsw" with lastI 1 tries jsw-1.z80 and, if that
	 * exists, returns jsw-2.z80 and stores lastI 3. The next call with the same base starts at 3;
	 * a new base starts again at 1.
	 */
	protected File getSaveFile(String dir, String basename) {
		int i = 1;
		if (basename.equals(lastBase)) i = lastI;
		File f;
		do {
			f = new File(dir + "/" + basename + "-" + i + ".z80");
			i++;
		} while (f.exists());
		lastI = i;
		lastBase = basename;
		return f;
	}

	
	private void doSaveSnapshot() {
		File f;
		String lastOpened = FileBrowser.getLastFileOpened();
		if (lastOpened == null) {
			f = getSaveFile("/sdcard", "snapshot");
		} else {
			// "/sdcard/games/jsw.z80" gives dir "/sdcard/games" and basename "jsw", so the save
			// goes to the same folder as the loaded file.
			int lastSlash = lastOpened.lastIndexOf('/');
			int lastDot = lastOpened.lastIndexOf('.');
			String dir = lastOpened.substring(0, lastSlash);
			String basename = lastOpened.substring(lastSlash+1, lastDot);
			f = getSaveFile(dir, basename);
		}
		byte[] dat = new byte[132096];
		// The native call fills dat and returns how many bytes it wrote.
		int len = saveZ80File(dat);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			out.write(dat, 0, len);
			out.close();
		} catch (Exception e) {
			// Only failures set a message; success leaves it empty, so saveSnapshot shows nothing.
			snapshotResult = "Exception occurred while saving Z80 file";
			try {
				if (out != null) out.close();
			} catch (Exception e2) {
			}
		}
	}
	
	public void saveSnapshot() {
		snapshotResult = "";
		wantSnapshotSave = true;
		// The emulation thread performs the save and clears the flag
		while (wantSnapshotSave) Thread.yield();
		if (!snapshotResult.equals("")) {
			messageBox(snapshotResult);
		}
	}
	
	public void loadSNAFile(String name) {
		File f = new File(name);
		if (!f.exists()) {
			messageBox("Cannot find snapshot file " + name);
			return;
		}
		try {
			long length = f.length();
			byte[] dat = new byte[(int)length];
			FileInputStream in = new FileInputStream(f);
			in.read(dat);
			in.close();
			// Native result 1 means invalid and 0 success.
			int result = loadSNAFile(dat);
			switch (result) {
				case 1 :
					messageBox("SNA file is invalid");
					break;
				case 0 :
					break;
			}
		} catch (Exception e) {
			messageBox("Exception occurred while loading SNA file");
		}		
	}
	
	public void loadZ80File(String name) {
		File f = new File(name);
		if (!f.exists()) {
			messageBox("Cannot find snapshot file " + name);
			return;
		}
		try {
			long length = f.length();
			byte[] dat = new byte[(int)length];
			FileInputStream in = new FileInputStream(f);
			in.read(dat);
			in.close();
			int result = loadZ80File(dat);
			// Codes 2 to 5 are warnings; the snapshot is still in place.
			switch (result) {
				case 1 :
					messageBox("Z80 file is invalid");
					break;
				case 2 :
					messageBox("Z80 file is for unsupported machine type and may not work correctly");
					break;
				case 3 :
					messageBox("Z80 file specifies unsupported hardware (Interface 1) and may not work correctly");
					break;
				case 4 :
					messageBox("Z80 file specifies unsupported hardware (SAMRAM) and may not work correctly");
					break;
				case 5 :
					messageBox("Z80 file specifies unsupported hardware (M.G.T.) and may not work correctly");
					break;
				case 0 :
					break;
			}
			// The pad mapping is updated after every result except an invalid file.
			if (result != 1) {
				int[] pad = new int[8];
				// Starting from the current mapping keeps entries these cases do not set.
				input.getPadKeys(pad);
				// Joystick type from the Z80 header selects the pad key mapping
				switch ((dat[29] >> 6) & 0x03) {
					case 0 :
						pad[0] = 6; pad[1] = 5; pad[2] = 4; pad[3] = 7;
						break;
					case 1 :
						pad[0] = 40; pad[1] = 41; pad[2] = 42; pad[3] = 43;  pad[4] = 44;
						break;
					case 2 :
						pad[0] = 3; pad[1] = 2; pad[2] = 0; pad[3] = 1; pad[4] = 4;
						break;
					case 3 :
						pad[0] = 8; pad[1] = 7; pad[2] = 5; pad[3] = 6; pad[4] = 9;
						break;
				}
				input.setPadKeys(pad);
			}
		} catch (Exception e) {
			messageBox("Exception occurred while loading Z80 file");
		}
	}
	
	/**
	 * Placeholder text until a tape is attached.
	 */
	private String lastTapeLoaded;
	
	public void attachTAPFile(String name) {
		File f = new File(name);
		if (!f.exists()) {
			messageBox("Cannot find TAP file " + name);
			return;
		}
		try {
			long length = f.length();
			byte[] dat = new byte[(int)length];
			FileInputStream in = new FileInputStream(f);
			in.read(dat);
			in.close();
			// This native call returns no status, so the name is recorded whenever no exception
			// occurs.
			attachTAPFile(dat);
			lastTapeLoaded = name;
		} catch (Exception e) {
			messageBox("Exception occurred while loading TAP file");
		}
	}
	
	public void attachTZXFile(String name) {
		File f = new File(name);
		if (!f.exists()) {
			messageBox("Cannot find TZX file " + name);
			return;
		}
		try {
			long length = f.length();
			byte[] dat = new byte[(int)length];
			FileInputStream in = new FileInputStream(f);
			in.read(dat);
			in.close();
			// Code 0 returns before recording the name; codes 2 to 4 only warn, so the tape still
			// counts as loaded.
			int result = attachTZXFile(dat);
			switch (result) {
				case 0 :
					messageBox("TZX file is not valid");
					return;
				case 1 :
					break;
				case 2 :
					messageBox("TZX file contains unsupported block type (direct recording). It may not play properly");
					break;
				case 3 :
					messageBox("TZX file contains unsupported block type (CSW). It may not play properly");
					break;
				case 4 :
					messageBox("TZX file contains unsupported block type (generalised data). It may not play properly");
					break;
			}
			lastTapeLoaded = name;
		} catch (Exception e) {
			messageBox("Exception occurred while loading TZX file");
		}
	}
	
	public String getLastTapeLoaded() {
		return lastTapeLoaded;
	}

	private native int startup();
	
	public native void setHardwareMode(int mode);
	public native int getHardwareMode();
	
	private native int execute();
	
	private native void getScreenPixels(int[] pixels, int scale);
	private native void getAudioData(byte[] buffer);
	
	public native void setKeyRow(int row, int flags);
	
	private native int getAF();
	private native int getBC();
	private native int getDE();
	private native int getHL();
	private native int getSP();
	private native int getPC();
	
	public native void reset();
	
	private native int readMemory(int address, int length);
	
	private native int loadSNAFile(byte[] dat);
	private native int loadZ80File(byte[] dat);
	private native int saveZ80File(byte[] dat);
	
	public native int getCurrentMenuSize();
	public native void setMenuSelection(int item);
	public native String getMenuItem(int index);
	
	public native String getCurrentMessageString();
	public native int getCurrentMessageDelay();
	
	private native void attachTAPFile(byte[] dat);
	private native int attachTZXFile(byte[] dat);
	
	public native int getCurrentNotification();
	
	public native void playTape();
	public native void stopTape();
	public native boolean isTapePlaying();
	
	public native int getCurrentTapeBlock();
	public native void seekToTapeBlock(int block);
	public native int getNumTapeBlocks();
	public native String getTapeBlockInfo(int block);
	
	private native int getDebug0();
	private native int getDebug1();
	private native int getDebug2();
	private native int getDebug3();
	
	static {
		// Runs when the class loads, before any native method can be called.
		System.loadLibrary("spectrum");
	}
}
