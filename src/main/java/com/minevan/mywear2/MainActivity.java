package com.minevan.mywear2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.wear.input.WearableButtons;

import com.minevan.morsecodeengineerlite.R;
import com.minevan.mylibrary.PlayerJNI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Vector;

public class MainActivity extends Activity
{

	/**
	 * Speed picked by estimateDotSpeed, in the same units as manualSpeed; the dot length in ms is
	 * derived from it as 150 / speed * 40, so 40 gives 150 ms and 60 gives 100 ms.
	 */
	static int detectedSpeed = 40;
	/**
	 * Filled once by loadMorseTable; lookupCharacter scans it in insertion order and takes the
	 * first acceptable match, so entry order decides which symbol a repeated code decodes to.
	 */
	static ArrayList<MorseEntry> morseTable;
	/**
	 * Subtracted from dotLength to form adjustedDotMs; reset to 0 whenever that subtraction would
	 * leave too small a value.
	 */
	static int speedAdjust=0;
	/**
	 * Compared with API levels in the permission code; checkOrRequestPermission returns false at
	 * once when this is M (23) or lower, so with 33 the runtime checks really run.
	 */
	static int targetSdk = 33;

	/**
	 * Startup order matters: splash, duplicate-launch check, layout chosen by isRoundScreen, first
	 * preference load, drawables and key listener, sound player, dot-length defaults, seeded speed
	 * samples, Morse table, text sizes and manual speed, Clear, a second preference load, then
	 * Bluetooth, notifications and Wi-Fi. mainLayout must be found before updateKeyBackground
	 * runs, and the Morse table must exist before anything is decoded.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		try
		{
			// The splash stays up while shouldKeepOnScreen reports splashShowing as true;
			// installSplashScreen has to be called before super.onCreate, which is why this block
			// comes first.
			SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(new SplashScreen.KeepOnScreenCondition()
			{
				@Override
				public boolean shouldKeepOnScreen()
				{
					return splashShowing;
				}
			});
			// Clears splashShowing after 3000 ms on the main thread, so the splash stays about
			// three seconds whatever the rest of startup does.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					splashShowing = false;
				}
			}, 3000);
		} catch (Exception ex)
		{
		}

		super.onCreate(savedInstanceState);

		try
		{
			// When a launcher tap starts a second copy while an existing task already has its
			// root, this copy finishes at once; finishedAtStart then makes onDestroy return early
			// so the running copy's player is not unloaded and the process is not exited.
			if (!isTaskRoot())
			{
				Intent intent = getIntent();
				String intentAction = intent.getAction();
				if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN))
				{
					finishedAtStart = true;
					finish();
					return;
				}
			}
		} catch (Exception ex)
		{
		}


		// isRoundScreen picks the watch layout; the else branch uses the phone layout and is the
		// only path that sets up first-start text sizes and the torch.
		if (isRoundScreen)
		{

				setContentView(R.layout.activity_main);

			try
			{
				// Both results are discarded and any failure is ignored; nothing below depends on
				// them.
				WearableButtons.getButtonCount(this);
				WearableButtons.getButtonInfo(this, KeyEvent.KEYCODE_STEM_1);
			} catch (Exception ex1)
			{
			}

			// On round displays the three views get side margins converted from dp to pixels with
			// dp * density + 0.5 rounding; at density 2.0 the margins are 32 px (16 px top and
			// bottom), 40 px and 70 px.
			screenRound = getResources().getConfiguration().isScreenRound();
			if (screenRound)
			{
				try
				{
					int heightPixels = getResources().getDisplayMetrics().heightPixels;
					// notSquareScreen records a round screen whose width and height differ in
					// pixels.
					if (getResources().getDisplayMetrics().widthPixels != heightPixels)
						notSquareScreen = true;

					float scale = getResources().getDisplayMetrics().density;

					int boxedMargin = (int) (16 * scale + 0.5f);
					LinearLayout boxedLayout = findViewById(R.id.layoutboxed);
					ViewGroup.MarginLayoutParams boxedParams = (ViewGroup.MarginLayoutParams) boxedLayout.getLayoutParams();
					boxedParams.setMargins(boxedMargin, boxedMargin / 2, boxedMargin, boxedMargin / 2);
					boxedLayout.setLayoutParams(boxedParams);

					int relativeMargin = (int) (20 * scale + 0.5f);
					RelativeLayout relativeLayout = findViewById(R.id.relativelayout);
					ViewGroup.MarginLayoutParams relativeParams = (ViewGroup.MarginLayoutParams) relativeLayout.getLayoutParams();
					relativeParams.setMargins(relativeMargin, 0, relativeMargin, 0);
					relativeLayout.setLayoutParams(relativeParams);

					int inputMargin = (int) (35 * scale + 0.5f);
					TextView inputView = findViewById(R.id.inputtext);
					ViewGroup.MarginLayoutParams inputParams = (ViewGroup.MarginLayoutParams) inputView.getLayoutParams();
					inputParams.setMargins(inputMargin, 0, inputMargin, 0);
					inputView.setLayoutParams(inputParams);
				} catch (Exception ex)
				{
				}
			}
		} else
		{
			setContentView(R.layout.activity_main_phone);
			try
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// firststart defaults to true, so a fresh install takes the first-start branch
				// once and then stores false.
				firstStart= prefs.getBoolean("firststart", true);

				// On the first phone start the stored text sizes are set to 18 and 22 before being
				// read back further down.
				SharedPreferences.Editor editor = prefs.edit();
				if (firstStart)
				{
					morseTextSize = 22;
					inputTextSize = 18;
					editor.putString("inputtextsize", String.valueOf(inputTextSize));
					editor.putString("morsetextsize", String.valueOf(morseTextSize));
					editor.putBoolean("firststart", false);
				}
				// commit writes synchronously, so the stored sizes are in place before the
				// text-size preferences are read back further down; it also runs when firstStart
				// is false, committing an empty edit.
				editor.commit();
			}
			catch (Exception ex)
			{
			}

			try
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					// The camera service is only fetched on API 23 and above, where setTorchMode
					// exists; if the id list is empty or throws, torchCameraId stays null and
					// later torch calls fail inside their own try blocks.
					cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
					try
					{
						// first camera id is used for the torch
						torchCameraId = cameraManager.getCameraIdList()[0];
					} catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

			} catch (Exception ex)
			{
			}




		}

		// The first load sets screenEnabled, soundEnabled, longPressSettings, the alphabet and
		// link flags that the setup steps below read.
		loadPreferences();

		try
		{
			// gradientRadius is radiusDp converted to pixels, e.g. 80 dp at density 2.0 gives
			// (int)(160.5) = 160 px; updateBackground uses it on round screens.
			density = getResources().getDisplayMetrics().density;
			gradientRadius = (int)(radiusDp * density + 0.5f);
		}
		catch (Exception ex)
		{
		}


		mainLayout=findViewById(R.id.morsescreenmain);

		// keyBackground is the solid idle colour and modeBackground the radial gradient shown
		// while the key is down; startFeedback and stopFeedback swap them on mainLayout.
		keyBackground = new GradientDrawable();
		modeBackground = new GradientDrawable();
		modeBackground.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		modeBackground.setGradientCenter(0.5f, 0.5f);
		try
		{
			// Initial gradient radius in pixels, smaller on round screens; updateBackground later
			// replaces it with gradientRadius on round screens.
			int radius=800;
			if (isRoundScreen)
				radius=300;

			modeBackground.setGradientRadius(radius);
		}
		catch (Exception ex1)
		{
		}



		// The Morse key has two pill-shaped drawables that differ only in fill colour; the touch
		// listener swaps them on press and release.
		buttonNormalBackground = new GradientDrawable();
		buttonNormalBackground.setColor(Color.parseColor("#cccccc"));
		buttonNormalBackground.setCornerRadius(300);
		buttonNormalBackground.setStroke(7, Color.parseColor("#777777"));

		buttonPressedBackground = new GradientDrawable();
		buttonPressedBackground.setColor(Color.parseColor("#ff4444"));
		buttonPressedBackground.setCornerRadius(300);
		buttonPressedBackground.setStroke(7, Color.parseColor("#777777"));

		Button mb=findViewById(R.id.morsebutton);
		// The normal look is applied before setupMorseButton attaches the listener, so the key
		// starts unpressed.
		resetButtonBackground(mb);

		setupMorseButton();
		updateKeyBackground();


		//init stuff
		assetCache = new HashMap<String, Integer>();

		try
		{
			// If construction throws, player stays null and every later play, stop or setGain call
			// fails inside its own try block; the sound-load task is started only when the player
			// was created.
			player = new PlayerJNI(this, 2, 1);
			MorseSoundLoadTask soundLoadTask = new MorseSoundLoadTask(this);
			soundLoadTask.execute();
		} catch (Exception ex1)
		{
		}
		try
		{
			// Stored in a static field so the static vibrate helpers can reach it without an
			// activity instance.
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		} catch (Exception ex1)
		{
		}


		// In long-press mode a tap on the settings button only shows a hint toast and a long press
		// opens settings; the touch listener returns true, consuming every event so the button's
		// own click handling never runs. onResume rebuilds this listener when the preference
		// changes.
		if (longPressSettings)
		{
			try
			{
				final GestureDetector mDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
				{
					@Override
					public void onLongPress(MotionEvent e)
					{
						super.onLongPress(e);
						StartSettings(null);
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e)
					{
						try
						{
							Toast.makeText(getApplicationContext(), "Long press for SETTINGS", Toast.LENGTH_SHORT).show();
						} catch (Exception ex)
						{

						}
						return true;
					}


				});
				ImageButton stb = findViewById(R.id.settingsbutton);
				stb.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						mDetector.onTouchEvent(event);
						return true;
					}
				});
			}
			catch (Exception ex1)
			{

			}
		}

		try
		{
			// adjustedDotMs is dotLength minus speedAdjust; with dotLength 100 and speedAdjust 96
			// the result 4 is at most 5, so it falls back to 100 and speedAdjust is cleared.
			adjustedDotMs = dotLength - speedAdjust;
			if (adjustedDotMs <= 5)
			{
				adjustedDotMs = dotLength;
				speedAdjust = 0;
			}
		}
		catch (Exception ex)
		{

		}


		//init recent durations list
		recentDurations = new Vector<Integer>();
		// Seeds maxRecentDurations / 4 = 4 pairs, 8 samples alternating one dot and three dots
		// (100 and 300 ms for a 100 ms dot), so the first speed estimate already sees both dots
		// and dashes and scores no penalty. dotLength here still holds the value left by the first
		// preference load or the default.
		for (int i = 0; i < maxRecentDurations / 4; i++)
		{
			recentDurations.add(dotLength);
			recentDurations.add(dotLength * 3);
		}



			// The table must exist before any key release can trigger decodeAndShow.
			loadMorseTable();


		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			// Text sizes and spacing are only read on the phone layout; the spacing preference is
			// in hundredths of an em, so "1" gives 0.01 and "5" gives 0.05.
			if (!isRoundScreen)
			{
				try
				{
					inputTextSize = Integer.valueOf(prefs.getString("inputtextsize", "14"));
				} catch (Exception ex)
				{
					inputTextSize = 14;
				}

				try
				{
					morseTextSize = Integer.valueOf(prefs.getString("morsetextsize", "14"));
				} catch (Exception ex)
				{
					morseTextSize = 14;
				}


				try
				{
					letterSpacing = Float.valueOf(prefs.getString("morsetextspacing", "1")) * 0.01f;
				} catch (Exception ex)
				{
					letterSpacing = 0.01f;
				}
			}


			try
			{
				TextView tw=findViewById(R.id.settext);
				// If the font asset cannot be loaded, the exception is swallowed and the view
				// keeps its default typeface.
				tw.setTypeface(Typeface.createFromAsset(getAssets(), "verdanabold.ttf"));
			}
			catch (Exception ex)
			{

			}


			if (!isRoundScreen)
			{
				TextView tw = findViewById(R.id.inputtext);
				tw.setTextSize(inputTextSize);
				tw = findViewById(R.id.settext);
				tw.setTextSize(morseTextSize);
				try
				{
					tw.setLetterSpacing(letterSpacing);
				} catch (Exception ex1)
				{

				}
			}

			try
			{
				// A non-numeric stored speed falls back to 60; with 60 the dot length is
				// (int)(150.0 / 60 * 40.0) = 100 ms, and with 70 the cast truncates 85.7 to 85 ms.
				manualSpeed = Integer.valueOf(prefs.getString("manualspeed", "60"));
			} catch (Exception ex)
			{
				manualSpeed = 60;
			}


			((TextView) findViewById(R.id.speedtextview)).setText(String.valueOf(manualSpeed));
			// All speed fields start from the manual speed even when detected speed is on;
			// estimateDotSpeed replaces them once samples arrive.
			currentSpeed = manualSpeed;
			detectedSpeed = currentSpeed;
			dotLength = (int) (150.0 / manualSpeed * 40.0);
			dotMs = dotLength;

		} catch (Exception ex)
		{

		}

		// Clears typed and decoded text and resets the key timestamps, so the first press records
		// no gap.
		Clear(null);

		// The second load repeats every setting; when detected speed is off it reapplies the
		// manual speed to the display and dot lengths.
		loadPreferences();


		// Bluetooth is started only when a role is enabled; connectBluetoothFromPrefs creates the
		// controller the other Bluetooth methods use.
		if (bluetoothServerEnabled || bluetoothClientEnabled)
		{
			connectBluetoothFromPrefs();
		}

		if (!isRoundScreen)
		{
			if (notificationsEnabled)
			{
				showNotificationChannels();

			}
		}

		// instance is set only at the end, so getInstance returns null until a copy has fully
		// created, and a copy that finished at start never sets it.
		instance = this;
		// registerConnectivityReceiver also creates the Wi-Fi link in the role chosen by the
		// preferences.
		if (wifiActive)
			registerConnectivityReceiver();

	}

	/**
	 * Starts a long vibration and cancels it after howMuch ms on a new thread, so the caller is
	 * never blocked; the one-shot length of 10000 ms caps any pulse at ten seconds.
	 */
	static void vibrateFor(final int howMuch)
	{
		try
		{
			Runnable vibrationRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						vibrator.vibrate(VibrationEffect.createOneShot(10000, VibrationEffect.DEFAULT_AMPLITUDE));
					} else
					{
						vibrator.vibrate(10000);
					}
					SystemClock.sleep(howMuch);
					vibrator.cancel();
				}
			};
			Thread vibrationThread = new Thread(vibrationRunnable);
			vibrationThread.start();
		} catch (Exception ex)
		{
		}
	}


	/**
	 * Three pulses of howMuch ms separated by delay ms on a background thread; total time is 3 *
	 * howMuch + 2 * delay, e.g. 100 and 150 give 600 ms.
	 */
	static void vibrateTriplePulse(final int howMuch, final int delay)
	{
		try
		{
			Runnable pRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						vibrator.vibrate(VibrationEffect.createOneShot(10000, VibrationEffect.DEFAULT_AMPLITUDE));
					} else
					{
						vibrator.vibrate(10000);
					}
					SystemClock.sleep(howMuch);
					vibrator.cancel();
					SystemClock.sleep(delay);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						vibrator.vibrate(VibrationEffect.createOneShot(10000, VibrationEffect.DEFAULT_AMPLITUDE));
					} else
					{
						vibrator.vibrate(10000);
					}
					SystemClock.sleep(howMuch);
					vibrator.cancel();
					SystemClock.sleep(delay);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						vibrator.vibrate(VibrationEffect.createOneShot(10000, VibrationEffect.DEFAULT_AMPLITUDE));
					} else
					{
						vibrator.vibrate(10000);
					}
					SystemClock.sleep(howMuch);
					vibrator.cancel();
				}
			};
			Thread pThread = new Thread(pRunnable);
			pThread.start();
		} catch (Exception ex)
		{
		}
	}

	/**
	 * Two pulses of howMuch ms with delay ms between them on a background thread; 100 and 150 take
	 * 350 ms.
	 */
	static void vibrateDoublePulse(final int howMuch, final int delay)
	{
		try
		{
			Runnable pRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						vibrator.vibrate(VibrationEffect.createOneShot(10000, VibrationEffect.DEFAULT_AMPLITUDE));
					} else
					{
						vibrator.vibrate(10000);
					}
					SystemClock.sleep(howMuch);
					vibrator.cancel();
					SystemClock.sleep(delay);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						vibrator.vibrate(VibrationEffect.createOneShot(10000, VibrationEffect.DEFAULT_AMPLITUDE));
					} else
					{
						vibrator.vibrate(10000);
					}
					SystemClock.sleep(howMuch);
					vibrator.cancel();
				}
			};
			Thread pThread = new Thread(pRunnable);
			pThread.start();
		} catch (Exception ex)
		{
		}
	}


	/**
	 * Returns the last copy that completed onCreate, or null before that.
	 */
	public static MainActivity getInstance()
	{
		return instance;
	}

	/**
	 * Key-down look: a radial gradient whose centre and edge colours depend on inputMode, with
	 * keyLatched forcing the key colours; any mode other than key, sound or camera takes the last
	 * branch. On round screens the gradient type and pixel radius are set again before the
	 * drawable is applied.
	 */
	public void updateBackground()
	{
		if(inputMode.equals("key") || keyLatched)
		{
			modeBackground.setColors(new int[]{0xFFFFFF00, 0xFF000000});
		}
		else if(inputMode.equals("sound"))
		{
			modeBackground.setColors(new int[]{0xFF4DFF4D, 0xCC004D00});
		}
		else if(inputMode.equals("camera"))
		{
			modeBackground.setColors(new int[]{0xFF4D4DFF, 0xCC00004D});
		}
		else
		{
			modeBackground.setColors(new int[]{0xFFFFFF4D, 0xCC4D4D00});
		}
		if (isRoundScreen)
		{
			modeBackground.setGradientType(GradientDrawable.RADIAL_GRADIENT);
			modeBackground.setGradientRadius(gradientRadius);
		}
		mainLayout.setBackgroundDrawable(modeBackground);
	}

	/**
	 * Idle look: one solid colour per inputMode, replacing the gradient on mainLayout;
	 * stopFeedback calls this after startFeedback called updateBackground.
	 */
	public void updateKeyBackground()
	{
		if(inputMode.equals("key"))
		{
			keyBackground.setColor(0xFF000000);
		}
		else if(inputMode.equals("sound"))
		{
			keyBackground.setColor(0xEE004D00);
		}
		else if(inputMode.equals("camera"))
		{
			keyBackground.setColor(0xEE00004D);
		}
		else
		{
			keyBackground.setColor(0xEE4D4D00);
		}
		mainLayout.setBackgroundDrawable(keyBackground);
	}

	/**
	 * Registers the connectivity receiver, then creates the Wi-Fi link and shows an S or C badge
	 * for server or client. stopWifi undoes both steps and relies on wifiIsServer keeping the
	 * value set here.
	 */
	void registerConnectivityReceiver()
	{
		try
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

			registerReceiver(connectivityReceiver, filter);
		} catch (Exception ex)
		{
		}


		try
		{
			if (wifiActive)
			{
				// The role is fixed when the link is created, so stopWifi closes the link with the
				// matching call even after the preferences have changed.
				wifiIsServer = wifiServerEnabled;
				wifiLink = new WifiConnection(this, wifiIsServer);

			}
			TextView tw = findViewById(R.id.startwifiserver);
			if (wifiIsServer)
				tw.setText("S");
			else
				tw.setText("C");

			tw.setVisibility(View.VISIBLE);


		} catch (Exception ex)
		{

		}


	}

	/**
	 * Also usable as a click handler, hence the unused View. The hint spells A B C in Morse using
	 * the current display symbols, matching the ABC hint of the text view.
	 */
	public void Clear(View v)
	{
		TextView tw;

		tw = findViewById(R.id.settext);
		tw.setHint(dotSymbol + dashSymbol + spaceSymbol + dashSymbol + dotSymbol + dotSymbol + dotSymbol + spaceSymbol + dashSymbol + dotSymbol + dashSymbol + dotSymbol);
		tw.setText("");
		tw = findViewById(R.id.inputtext);
		tw.setHint("ABC");
		tw.setText("");

		typedMorse = "";
		decodedText = "";
		lastKeyDownTime = 0;
		lastKeyUpTime = 0;
		displayStarted = false;
		// textLengthBase and displayStarted are reset so the next overflow in decodeAndShow
		// records a fresh base length.
		textLengthBase = 1000;


	}


	/**
	 * On API 31 and above without BLUETOOTH_CONNECT it shows an explanatory dialog, requests the
	 * permission and returns; a grant arrives in onRequestPermissionsResult with code 20, which
	 * calls connectBluetoothFromPrefs to try again.
	 */
	public void startBluetoothServer()
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) //android 12 and above need permission
			{
				if (targetSdk >= Build.VERSION_CODES.M)
				{
					if (!checkOrRequestPermission("BLUETOOTH_CONNECT", false, false))
					{
						checkOrRequestPermission("BLUETOOTH_CONNECT", true, true);
						return;
					}
				}
			}
		} catch (Exception ex)
		{

		}

		try
		{
			TextView tw = findViewById(R.id.startbluetoothserver);
			// btService is created by connectBluetoothFromPrefs; if it is still null the exception
			// is swallowed before bluetoothServerStarted is set or anything is stored.
			btService.start(true);
			bluetoothServerStarted = true;
			tw.setVisibility(View.VISIBLE);
			tw.setTextColor(Color.BLUE);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			// Stores the server state under the key that connectBluetoothFromPrefs reads back into
			// bluetoothServerWasOn.
			editor.putBoolean("bluetoothserwerwason", true);
			editor.commit();
		} catch (Exception ex)
		{

		}
	}


	/**
	 * Resets only the two views and their hints; unlike Clear it keeps typedMorse, so the next
	 * decode redraws the earlier text.
	 */
	public void Demo(View v)
	{
		TextView tw;
		tw = findViewById(R.id.settext);
		tw.setHint(dotSymbol + dashSymbol + spaceSymbol + dashSymbol + dotSymbol + dotSymbol + dotSymbol + spaceSymbol + dashSymbol + dotSymbol + dashSymbol + dotSymbol);
		tw.setText("");
		tw = findViewById(R.id.inputtext);
		tw.setHint("ABC");
		tw.setText("");

	}


	/**
	 * Sends DISCONNECT before stopping so connected peers are told while the link still exists;
	 * each step has its own try, so a failed send still lets the server stop and the stored state
	 * go to false.
	 */
	public void stopBluetoothServer()
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) //android 12 and above need permission
			{

				if (targetSdk >= Build.VERSION_CODES.M)
				{
				if (!checkOrRequestPermission("BLUETOOTH_CONNECT", false, false))
				{
					checkOrRequestPermission("BLUETOOTH_CONNECT", true, true);
					return;
				}
				}
			}
		} catch (Exception ex)
		{

		}
		try
		{
			btService.send("DISCONNECT", 0, 0);
		} catch (Exception ex)
		{

		}

		try
		{
			TextView tw = findViewById(R.id.startbluetoothserver);
			btService.stop("server");
			bluetoothServerStarted = false;
			tw.setVisibility(View.GONE);
			tw.setTextColor(Color.RED);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("bluetoothserwerwason", false);
			editor.commit();
		} catch (Exception ex)
		{

		}
	}

	void stopWifi()
	{
		try
		{
			unregisterReceiver(connectivityReceiver);
		} catch (Exception ex)
		{
		}

		// The receiver may not be registered, so unregistering is in its own try; the link is
		// closed whatever happened there.
		try
		{
			// stopServer or disconnect follows the role chosen at registration.
			if (wifiIsServer)
				wifiLink.stopServer();
			else
				wifiLink.disconnect();


			TextView tw = findViewById(R.id.startwifiserver);
			tw.setVisibility(View.GONE);
		} catch (Exception ex)
		{

		}

	}


	/**
	 * Converts display symbols back to "." and "-", drops spaces, then scans the table. An entry
	 * matches when its trimmed code is equal and its alphabet is the selected one, Numbers,
	 * Punctuation, or NonLatin when Latin is selected. An empty group returns "", an unmatched one
	 * "*". Example: with Latin, a dot then a dash gives "A"; with Greek the same code skips the
	 * Latin rows and returns the first Greek row for ".-".
	 */
	String lookupCharacter(String code, String alphabet)
	{
		String stringout = "*";
		if (code.length() == 0)
			return "";
		String stringin = code.replace(dotSymbol, ".");
		stringin = stringin.replace(dashSymbol, "-");
		stringin = stringin.replace(spaceSymbol, "");
		try
		{
			// The first acceptable entry wins, so with Latin selected a code found only in the
			// NonLatin block returns the earliest NonLatin row carrying it.
			for (MorseEntry me : morseTable)
			{
				if (me.code.trim().equals(stringin))
				{
					if (me.alphabet.equals(alphabet) || me.alphabet.equals("Numbers") || me.alphabet.equals("Punctuation") || (alphabet.equals("Latin") && me.alphabet.equals("NonLatin")))
					{
						stringout = me.symbol;
						break;
					}
				}
			}
		} catch (Exception ex)
		{

		}

		return stringout;
	}

	/**
	 * Normalises spacing, turns each word separator into a tab token, splits on the space symbol
	 * and decodes each group. Trace: a dot and dash, a space, the separator, a space, then a dash
	 * and three dots becomes the pieces [A code, tab, B code], so the decoded text is "A B". A
	 * leading space yields an empty first piece, which lookupCharacter turns into "".
	 */
	void decodeAndShow(String stringin)
	{
		try
		{

			TextView tw;
			TextView morseView;

			morseView = findViewById(R.id.settext);
			String normalized = stringin;

			// Four passes shrink runs of three spaces to two and four passes shrink pairs to one,
			// so any run of up to 81 spaces ends as a single space; for example 5 spaces go 5, 4,
			// 3, 2 and then 1.
			normalized = normalized.replace(spaceSymbol + spaceSymbol + spaceSymbol, spaceSymbol + spaceSymbol);
			normalized = normalized.replace(spaceSymbol + spaceSymbol + spaceSymbol, spaceSymbol + spaceSymbol);
			normalized = normalized.replace(spaceSymbol + spaceSymbol + spaceSymbol, spaceSymbol + spaceSymbol);
			normalized = normalized.replace(spaceSymbol + spaceSymbol + spaceSymbol, spaceSymbol + spaceSymbol);
			normalized = normalized.replace(spaceSymbol + spaceSymbol, spaceSymbol);
			normalized = normalized.replace(spaceSymbol + spaceSymbol, spaceSymbol);
			normalized = normalized.replace(spaceSymbol + spaceSymbol, spaceSymbol);
			normalized = normalized.replace(spaceSymbol + spaceSymbol, spaceSymbol);
			// Every spacing of the separator becomes space, tab, space, so the split yields a
			// standalone tab piece that is shown as a word space.
			normalized = normalized.replace(spaceSymbol + wordSeparator + spaceSymbol, spaceSymbol + "\t" + spaceSymbol);
			normalized = normalized.replace(spaceSymbol + wordSeparator, spaceSymbol + "\t" + spaceSymbol);
			normalized = normalized.replace(wordSeparator + spaceSymbol, spaceSymbol + "\t" + spaceSymbol);
			normalized = normalized.replace(wordSeparator, spaceSymbol + "\t" + spaceSymbol);

			String ordered = "";

			// split takes a regular expression; this works because the space symbol is a single
			// plain space.
			String[] pieces = normalized.split(spaceSymbol);

			for (int i = 0; i < pieces.length; i++)
			{
				String code = pieces[i];
				if (code.equals(spaceSymbol))
				{
					ordered = ordered + " ";
					continue;
				} else if (code.equals("\t"))
				{
					ordered = ordered + " ";
					continue;
				}
				ordered = ordered + lookupCharacter(code, selectedAlphabet);
			}
			tw = findViewById(R.id.inputtext);

			tw.setText(ordered);


			//set decoded text
			decodedText = tw.getText().toString();

			// trimDisplayedText reports true when the laid-out text no longer equals decodedText,
			// which this code treats as the decoded view having overflowed.
			boolean trimmed = false;
			try
			{
				trimmed = trimDisplayedText(tw, decodedText);
			} catch (Exception ex)
			{

			}


			// After the first overflow the current typedMorse length becomes textLengthBase;
			// later, once typedMorse is more than 100 characters past that base, everything before
			// the first space found from length - base - 50 is cut. Example: base 200, length 320,
			// search from 70, space at 72 (below 120), so typedMorse keeps its last 248
			// characters.
			try
			{
				//once the decoded text overflows, drop the oldest part of the typed morse
				if (trimmed)
				{
					if (!displayStarted)
					{
						textLengthBase = typedMorse.length();
						displayStarted = true;
					} else
					{
						if (typedMorse.length() > textLengthBase + 100)
						{
							int indexToStartTrim = typedMorse.indexOf(" ", typedMorse.length() - textLengthBase - 50);
							if (indexToStartTrim > 0 && indexToStartTrim < typedMorse.length() - textLengthBase)
							{
								typedMorse = typedMorse.substring(indexToStartTrim);
							}
						}

					}
				}
			} catch (Exception ex)
			{

			}



			// The Morse view is rewritten here only when the input still holds raw ASCII dots or
			// dashes, converting them to display symbols; input already in display symbols keeps
			// the text set by the Write methods.
			if (normalized.contains(".") || normalized.contains("-"))
			{
				morseView.setText(stringin.replace(".", dotSymbol).replace("-", dashSymbol));
			}
		} catch (Exception ex)
		{

		}

	}

	/**
	 * onUiThread true means the caller is already on the UI thread; false posts the
	 * background change to it. Sound stop and flash-off each run on their own thread. Round
	 * screens never touch the flash.
	 */
	void stopFeedback(boolean onUiThread)
	{
		try
		{
			if (screenEnabled)
			{
				if (onUiThread)
				{
					updateKeyBackground();
				} else
				{
					try
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								updateKeyBackground();
							}
						});

					} catch (Exception ex)
					{

					}
				}
			}


			try
			{
				// Sound is stopped on a new thread so a slow native call cannot delay the UI; it
				// is skipped while playerActive is set, the same condition that skips playback in
				// startFeedback.
				if (soundEnabled && !playerActive)
				{
					Runnable keyUpRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							try
							{

								player.stop(playerSoundId);


							} catch (Exception ex)
							{
							}
						}
					};
					Thread soundStopThread = new Thread(keyUpRunnable);
					soundStopThread.start();
				}
			} catch (Exception ex)
			{
			}


			if (isRoundScreen == false)
			{
				if (flashEnabled && flashSuppressed == false)
				{
					Runnable torchRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							// flashEnabled is checked again inside the thread because it can
							// change between scheduling and running.
							if (flashEnabled)
							{
								try
								{
									// true or false to switch on/off torch
									cameraManager.setTorchMode(torchCameraId, false);
								} catch (Exception ex)
								{
									ex.printStackTrace();
								}
							}
						}
					};

					new Thread(torchRunnable).start();
				}

			}


		} catch (Exception ex5)
		{

		}
	}

	/**
	 * Mirror of stopFeedback for key down: the gradient background, sound on a new thread and the
	 * torch on another, each kept in a field. If the background update throws, the stack trace is
	 * printed and sound and torch still proceed; only a failure while printing returns early.
	 */
	void startFeedback(boolean onUiThread)
	{
		try
		{
			if (screenEnabled)
			{
				if (onUiThread)
				{
					updateBackground();
				} else
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							updateBackground();
						}
					});
				}
			}
		} catch (Exception ex1)
		{
			try
			{
				ex1.printStackTrace();
			} catch (Exception ex5)
			{
				return;
			}
		}




		try
		{
			try
			{
				if (soundEnabled && !playerActive)
				{
					Runnable keyDownRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							try
							{

								player.play(playerSoundId);


							} catch (Exception ex)
							{
							}
						}
					};
					soundStartThread = new Thread(keyDownRunnable);
					soundStartThread.start();
				}
			} catch (Exception ex)
			{
			}


			if (isRoundScreen == false)
			{
				if (flashEnabled && flashSuppressed == false)
				{
					Runnable torchRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							// setTorchMode exists only from API 23, hence the version check before
							// switching the torch on.
							if (flashEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							{
								try
								{
									// true or false to switch on/off torch
									cameraManager.setTorchMode(torchCameraId, true);
								} catch (Exception ex)
								{
									ex.printStackTrace();
								}
							}
						}
					};

					flashOnThread = new Thread(torchRunnable);
					flashOnThread.start();
				}

			}
		} catch (Exception ex5)
		{

		}
	}

	/**
	 * Opens the settings screen; returning from it runs onResume, which re-reads preferences and
	 * applies what changed.
	 */
	public void StartSettings(View v1)
	{
		try
		{
			Intent intent = new Intent(MainActivity.this, SettingsActivity2.class);
			startActivity(intent);
		} catch (Exception ex)
		{

		}
	}

	/**
	 * A null view means the call came from key timing; a button press passes its view and marks
	 * the input as coming from buttons. The dash is appended, shown, and the Morse view trimmed if
	 * it overflows.
	 */
	public void WriteDash(View v)
	{
		try
		{
			inputSource = "morse";
			if (v != null)
				inputSourceType = "buttons";
			TextView tw;
			typedMorse = typedMorse + dashSymbol;
			tw = findViewById(R.id.settext);
			tw.setText(typedMorse);
			//trim text that's too long
			trimDisplayedText(tw, typedMorse);
		} catch (Exception ex1)
		{

		}
		try
		{
			// With notification method 2 each dash posts a notification whose vibration pattern is
			// a single dash.
			if (notificationsEnabled && notificationMethod == 2)
				showDashNotification();
		} catch (Exception ex5)
		{

		}

	}

	/**
	 * Same flow as WriteDash with a dot symbol; notification method 2 posts a dot notification.
	 */
	public void WriteDot(View v)
	{
		try
		{
			inputSource = "morse";
			if (v != null)
				inputSourceType = "buttons";
			TextView tw;
			typedMorse = typedMorse + dotSymbol;
			tw = findViewById(R.id.settext);
			tw.setText(typedMorse);
			//trim text that's too long
			trimDisplayedText(tw, typedMorse);
		} catch (Exception ex1)
		{

		}
		try
		{
			if (notificationsEnabled && notificationMethod == 2)
				showDotNotification();
		} catch (Exception ex5)
		{

		}
	}

	/**
	 * A letter gap decodes at once, so any pending delayed decode from the last key release is
	 * cancelled first to avoid decoding twice.
	 */
	public void WriteSpace(View v)
	{
		try
		{
			inputSource = "morse";
			if (v != null)
				inputSourceType = "buttons";
			TextView tw;
			typedMorse = typedMorse + spaceSymbol;
			tw = findViewById(R.id.settext);
			tw.setText(typedMorse);
			try
			{
				gapHandler.removeCallbacksAndMessages(null);
			} catch (Exception ex)
			{

			}


			// decodeAndShow runs before the Morse view is trimmed, so decoding sees the full
			// typedMorse.
			decodeAndShow(typedMorse);

			//trim text that's too long
			trimDisplayedText(tw, typedMorse);
		} catch (Exception ex1)
		{

		}

	}


	/**
	 * The separator is wrapped in spaces so that decodeAndShow's normalisation always finds a
	 * space on both sides and turns it into a word space.
	 */
	public void WriteSpaceWord(View v)
	{
		try
		{
			inputSource = "morse";
			if (v != null)
				inputSourceType = "buttons";
			TextView tw;
			typedMorse = typedMorse + spaceSymbol + wordSeparator + spaceSymbol;
			tw = findViewById(R.id.settext);
			tw.setText(typedMorse);


			try
			{
				gapHandler.removeCallbacksAndMessages(null);
			} catch (Exception ex)
			{

			}

			decodeAndShow(typedMorse);



			//trim text that's too long
			trimDisplayedText(tw, typedMorse);
		} catch (Exception ex1)
		{

		}

	}

	/**
	 * Creates a new BluetoothController on each call and then follows one of three paths: special
	 * mode (up to six connections), server (starts the server if not yet started) or client
	 * (connects). On API 31 and above a missing BLUETOOTH_CONNECT triggers the request and returns
	 * before the controller is created.
	 */
	void connectBluetoothFromPrefs()
	{
		try
		{
			if (bluetoothServerEnabled || bluetoothClientEnabled)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

				try
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) //android 12 and above need permission
					{
						if (targetSdk >= Build.VERSION_CODES.M)
						{
						if (!checkOrRequestPermission("BLUETOOTH_CONNECT", false, false))
						{
							checkOrRequestPermission("BLUETOOTH_CONNECT", true, true);
							return;
						}
						}
					}
				} catch (Exception ex)
				{

				}


				TextView tw = findViewById(R.id.startbluetoothserver);
				tw.setVisibility(View.VISIBLE);
				try
				{
					lastBluetoothDevice = prefs.getString("lastconnectedbluetoothdevice", "");
				} catch (Exception ex1)
				{
				}
				try
				{
					// If the controller cannot be created, btService is null and the checks below
					// throw into the outer catch, so nothing is started.
					btService = new BluetoothController(this);
				} catch (Exception ex)
				{

				}

				if (bluetoothSpecialMode)
				{
					// Special mode only sets the connection limit and client flag here;
					// sendEventDown and sendEventUp send nothing while it is on.
					btService.maxConnections = 6;
					if(btService.bluetoothEnabled)
						btService.connectedAsClient = true;
					btService.deviceNames.size();
				} else if (bluetoothServerEnabled)
				{
					if(btService.bluetoothEnabled)
					{
						btService.connectedAsClient = true;
						// The stored server state is read back here, but the server is started
						// whenever the preference is on and it is not already running.
						bluetoothServerWasOn = prefs.getBoolean("bluetoothserwerwason", false);
						if (bluetoothServerEnabled && !bluetoothServerStarted)
						{
							try
							{
								startBluetoothServer();
							} catch (Exception ex1)
							{

							}

						}
					}
				} else
				{
					if(btService.bluetoothEnabled)
					{
						btService.connectedAsClient = false;
						// The client path connects whenever the client preference is on; the
						// stored state is only copied into bluetoothClientWasOn.
						bluetoothClientWasOn = prefs.getBoolean("bluetoothclientwason", false);
						if (bluetoothClientEnabled)
						{
							try
							{
								connectBluetoothClient();
							} catch (Exception ex1)
							{

							}
						}
					}

					btService.deviceNames.size();
				}

			}


		} catch (Exception ex)
		{

		}
	}

	/**
	 * Brute-force search: every candidate speed from 5 up to 250 (80 in key mode) is scored
	 * against the sorted recent durations, and the strictly lowest score wins, so ties keep the
	 * lower speed. The result becomes detectedSpeed and dotMs = 6000 / speed. Example: samples of
	 * 100 and 300 ms score 0 at speed 60 (100 ms dot, 300 ms dash), while speed 59 uses a 101 ms
	 * dot and scores above 0, so 60 wins.
	 */
	void estimateDotSpeed()
	{
		ArrayList<Integer> sorted = new ArrayList<Integer>();
		sorted.addAll(recentDurations);
		Collections.sort(sorted);
		ArrayList<Double> arrDiffScores = new ArrayList<Double>();
		int maxSpeedDotsTemp = maxSpeedDots;
		if(inputMode.equals("key")) //lower speed limit when using the key
			maxSpeedDotsTemp = 80;
		double leastDiffscore=10000000; //set starting limit with big value
		int bestDotDuration=0;

		int i=5;
		while (i<=maxSpeedDotsTemp)
		{
			double diffscore = scoreDotSpeed(sorted, i);
			arrDiffScores.add(diffscore);
			if (diffscore < leastDiffscore)
			{
				bestDotDuration = i;
				leastDiffscore = diffscore;
			}
			i++;
		}

		//limit to the maximum speed
		if (bestDotDuration > maxSpeedDots)
		{
			// The clamp only matters if the loop ran past maxSpeedDots; in key mode the loop
			// already stops at 80.
			bestDotDuration = maxSpeedDots;
		}
		detectedSpeed = bestDotDuration;

		dotMs = (int) (150.0 / detectedSpeed * 40.0);
	}


	/**
	 * Returns the summed percentage error of each duration against a dot of 6000 / speed ms and a
	 * dash of three dots; a lower score means a better fit. Any exception makes the score
	 * 10000000, so that candidate can never be chosen.
	 */
	double scoreDotSpeed(ArrayList<Integer> arrDurations, int speed)
	{
		double diffscoreTotal = 0;

		try
		{
			String sDebug="";
			int speedMs = (int) (150.0 / speed * 40.0);
			int dotTotal=0, dashTotal=0;
			//check the sorted recent times one by one. they can be dot, dash or neither
			for (int num : arrDurations)
			{
				// A duration counts as a dot from 0.7 up to (not including) 1.3 dots and as a dash
				// from 2.1 to 3.9 dots inclusive; at 100 ms that is 70 to 129 ms and 210 to 390
				// ms, and values between 130 and 209 ms fit neither.
				double diffFromDotInPercent = 50.0;  // default failure value is 50
				if ((num >= (speedMs*0.7) && num < (speedMs*1.3))) //is likely dit
				{
					diffFromDotInPercent = Math.abs(num - speedMs)*100.0 / speedMs;
					dotTotal=dotTotal + 1;
				}
				double diffFromDashInPercent = 50.0;   // default failure value is 50
				if ((num >= (speedMs*2.1) && num <= (speedMs*3.9))) //is likely dah
				{
					diffFromDashInPercent = Math.abs(num - speedMs*3)*100.0 / (speedMs*3);
					dashTotal=dashTotal + 1;
				}
				//get best diff score
				if (diffFromDotInPercent <= diffFromDashInPercent && diffFromDotInPercent < 50.0)
				{
					// Each duration adds its closer error below 50 percent, otherwise 50. At 100
					// ms per dot: 90 adds 10, 250 adds |250 - 300| / 300 = 16.7, and 180 adds 50.
					diffscoreTotal = diffscoreTotal + diffFromDotInPercent;
					sDebug=sDebug + diffFromDotInPercent + " diffdot\n";
				}
				else if (diffFromDashInPercent <= diffFromDotInPercent && diffFromDashInPercent < 50.0)
				{
					diffscoreTotal = diffscoreTotal + diffFromDashInPercent;
					sDebug=sDebug + diffFromDashInPercent + " diffdash\n";
				}
				else //add max allowed diff score of 50
				{
					diffscoreTotal = diffscoreTotal + 50.0;
					sDebug=sDebug + diffFromDotInPercent + " none\n";
				}
			}

			//if there are not dots and dashes on both sides of bunch, there is probably too fast speed
			if(dotTotal==0 || dashTotal==0)
			{
				// With no dots or no dashes among the samples, 10 per sample is added; eight
				// samples all near one length thus cost an extra 80, which keeps a candidate from
				// treating every press as the same element.
				diffscoreTotal = diffscoreTotal + arrDurations.size()*10;
			}
		}
		catch(Exception ex)
		{
			diffscoreTotal = 10000000; //set max score value
		}



		return diffscoreTotal;
	}

	/**
	 * Returns whether the permission is already granted and, if asked to, starts a request. It
	 * returns false without asking below API 23 or when targetSdk is 23 or lower, and true for
	 * storage on API 33 and above. The names are passed without the "android.permission." prefix,
	 * which is added here.
	 */
	boolean checkOrRequestPermission(final String permission, final boolean requestIfNotGranted, boolean askBeforeRequest)
	{
		boolean permissionGranted = false;
		int permissionState;
		// Early false return covers both old devices and low target levels; callers treat false as
		// not granted and may call again with the request flag set.
		try
		{
			//runtime permissions are only checked from API 23 and for a target above API 23
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || targetSdk <= Build.VERSION_CODES.M) return false;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				if (permission.equals("WRITE_EXTERNAL_STORAGE")) //dont need permission for storage
					return true;
			}

			permissionState = ContextCompat.checkSelfPermission(MainActivity.this, "android.permission." + permission);
		} catch (Exception ex)
		{
			return false;
		}


		if (permissionState == PackageManager.PERMISSION_GRANTED)
		{
			permissionGranted = true;
		} else
		{
			permissionGranted = false;
			//only if we want to actually request it after checking
			if (requestIfNotGranted)
			{
				try
				{
					String desc = "";
					// Each known permission gets the request code that onRequestPermissionsResult
					// switches on and the text for the dialog; an unlisted permission keeps the
					// previous code and an empty text.
					if (permission.equals("ACCESS_FINE_LOCATION"))
					{
						permissionRequestCode = 1;
						desc = "Access to device location is needed in order app to show serving and neighbor cells. Please grant the permission in the following request.";
					} else if (permission.equals("ACCESS_COARSE_LOCATION"))
					{
						permissionRequestCode = 2;
						desc = "Access to device location is needed in order app to show serving and neighbor cells. Please grant the permission in the following request.";

					} else if (permission.equals("WRITE_EXTERNAL_STORAGE"))
					{
						permissionRequestCode = 3;
						desc = "Access to files on the device is needed for writing midi files. Please grant the permission in the following request and then try again.";

					} else if (permission.equals("READ_PHONE_STATE"))
					{
						permissionRequestCode = 4;
						desc = "Access to phone call state is needed in order app to make voice call sequence. Please grant the permission and then start the sequence.";

					} else if (permission.equals("CALL_PHONE"))
					{
						permissionRequestCode = 5;
						desc = "Access to phone call state is needed in order app to make voice call sequence. Please grant the permission and then start the sequence.";

					} else if (permission.equals("SEND_SMS"))
					{
						permissionRequestCode = 6;
						desc = "Access to SMS is needed in order app to make SMS sequence. Please grant the permission in the following request.";

					} else if (permission.equals("RECEIVE_SMS"))
					{
						permissionRequestCode = 7;
						desc = "Access to SMS is needed in order app to use SMS control. Please grant the permission in the following request.";

					} else if (permission.equals("RECORD_AUDIO"))
					{
						permissionRequestCode = 10;
						desc = "Permission to record audio is needed in order to be able to use microphone to listen to morse code transmission.";
					} else if (permission.equals("CAMERA"))
					{
						permissionRequestCode = 11;
						desc = "Permission to use camera is needed in order to be able to use camera to watch for morse code transmission.";

					} else if (permission.equals("READ_MEDIA_AUDIO"))
					{
						permissionRequestCode = 14;
						desc = "Access to photos is needed in order app to load audio files. Please grant the permission and then try again";

					} else if (permission.equals("BLUETOOTH_CONNECT"))
					{
						permissionRequestCode = 20;
						desc = "Bluetooth permission is needed in order app to use bluetooth connection. Please grant the permission and then try again";
					} else if (permission.equals("POST_NOTIFICATIONS"))
					{
						permissionRequestCode = 21;
						desc = "Notification permission is needed in order app to show notifications. Please grant the permission and then try again";
					}


					if (askBeforeRequest)
					{
						// The dialog cannot be dismissed by tapping outside, and both buttons go
						// on to the system request, so the only effect of the dialog is to show
						// the explanation first. permissionRequestCode is read when a button is
						// pressed, not when the dialog is built.
						new AlertDialog.Builder(this).setTitle(appName.replace("_", " ")).setMessage(desc).
								setPositiveButton("OK", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// self is used because inside the listener this refers to
										// the listener, not the activity.
										ActivityCompat.requestPermissions(self, new String[]{"android.permission." + permission}, permissionRequestCode);
									}
								}).setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										ActivityCompat.requestPermissions(self, new String[]{"android.permission." + permission}, permissionRequestCode);
									}
								}).
								setCancelable(false).show();

					} else
						ActivityCompat.requestPermissions(this, new String[]{"android.permission." + permission}, permissionRequestCode);
				} catch (Exception ex)
				{
				}
			}
		}

		return permissionGranted;
	}

	/**
	 * Same permission guard as the server path; then shows the badge, asks the controller to
	 * connect and stores the client state read back by connectBluetoothFromPrefs. btService must
	 * already exist or the failure is swallowed before anything is stored.
	 */
	public void connectBluetoothClient()
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) //android 12 and above need permission
			{

				if (targetSdk >= Build.VERSION_CODES.M)
				{
				if (!checkOrRequestPermission("BLUETOOTH_CONNECT", false, false))
				{
					checkOrRequestPermission("BLUETOOTH_CONNECT", true, true);
					return;
				}
				}
			}
		} catch (Exception ex)
		{

		}
		try
		{
			TextView tw = findViewById(R.id.startbluetoothserver);
			tw.setVisibility(View.VISIBLE);
			btService.connect();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("bluetoothclientwason", true);
			editor.commit();


		} catch (Exception ex)
		{

		}

	}

	/**
	 * Press calls onMorseKeyDown with the user flag set and shows the pressed look; release or
	 * cancel calls onMorseKeyUp and restores the normal look. Treating cancel as a release keeps
	 * an interrupted touch from leaving the key down. Returning false leaves the button's own
	 * touch handling in place.
	 */
	void setupMorseButton()
	{
		final Button morseButton = findViewById(R.id.morsebutton);
		morseButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				try
				{
					inputSource = "morse";
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						onMorseKeyDown(true);
						pressButtonBackground(morseButton);
						return false;
					}

					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						onMorseKeyUp(true);
						resetButtonBackground(morseButton);
					}
				} catch (Exception ex)
				{
				}
				return false;
			}
		});

	}


	/**
	 * Method 1 feedback: one notification on the default channel with a 5000 ms vibration pattern;
	 * onMorseKeyUp cancels all notifications, removing it when the key is released.
	 */
	void showStatusNotification()
	{
		try
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, defaultChannelId)
					.setSmallIcon(R.drawable.gear)
					.setContentTitle("-")
						.setVibrate(speedpattern)
						.setPriority(NotificationCompat.PRIORITY_HIGH)
						.setCategory(NotificationCompat.CATEGORY_MESSAGE)
						.setAutoCancel(false);
				notificationManager.notify(statusNotificationId, builder.build());
		} catch (Exception ex)
		{

		}
	}

	/**
	 * Earlier notifications are cancelled first so only the newest dot or dash notification is
	 * shown. Below API 26 the dash pattern follows the current dot length (a 100 ms dot gives 300
	 * ms); from API 26 the vibration comes from the dash channel created in
	 * showNotificationChannels.
	 */
	void showDashNotification()
	{
		try
		{
			notificationManager.cancelAll();
			try
			{
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) //below android 8 the pattern follows the current speed
					dashPattern[1] = dotLength * 3;
			} catch (Exception ex)
			{

			}

			//show notification
			try
			{
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this, dashChannelId)
						.setSmallIcon(R.drawable.gear)
						.setContentTitle("Dash")
						.setVibrate(dashPattern)
						.setPriority(NotificationCompat.PRIORITY_HIGH)
						.setCategory(NotificationCompat.CATEGORY_MESSAGE)
						.setAutoCancel(false);
				notificationManager.notify(dashNotificationId, builder.build());
			} catch (Exception ex)
			{

			}
		} catch (Exception ex3)
		{

		}
	}

	/**
	 * Dot counterpart of showDashNotification: below API 26 the pattern length equals dotLength,
	 * otherwise the dot channel's pattern applies.
	 */
	void showDotNotification() {
		try
		{
			notificationManager.cancelAll();
			try
			{
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) //below android 8 the pattern follows the current speed
					dotPattern[1] = dotLength;
			} catch (Exception ex)
			{

			}

			//show notification
			try
			{
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this, dotChannelId)
						.setSmallIcon(R.drawable.gear)
						.setContentTitle("Dot")
						.setVibrate(dotPattern)
						.setPriority(NotificationCompat.PRIORITY_HIGH)
						.setCategory(NotificationCompat.CATEGORY_MESSAGE)
						.setAutoCancel(false);
				notificationManager.notify(dotNotificationId, builder.build());
			} catch (Exception ex)
			{

			}

		} catch (Exception ex3)
		{

		}
	}


	/**
	 * Only when every Bluetooth and Wi-Fi role is off is the talker label hidden and the lower
	 * layout given weight 2 with zero height, so the weight decides its size.
	 */
	void hideTalkingView()
	{
		try
		{
			if (!bluetoothServerEnabled && !bluetoothClientEnabled && !wifiServerEnabled && !wifiClientEnabled)
			{
				TextView tw = findViewById(R.id.whostalking);
				tw.setVisibility(View.GONE);
				tw.setText("");

				int iWeight = 2;
				LinearLayout linear = findViewById(R.id.layoutdown);
				linear.getLayoutParams();
				linear.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, iWeight));
			}

		} catch (Exception ex)
		{

		}
	}

	/**
	 * Same permission guard as the other Bluetooth entry points; hides the badge, disconnects and
	 * stores the client as off so the next start does not read it back as on.
	 */
	public void disconnectBluetoothClient()
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) //android 12 and above need permission
			{
				if (targetSdk >= Build.VERSION_CODES.M)
				{
					if (!checkOrRequestPermission("BLUETOOTH_CONNECT", false, false))
					{
						checkOrRequestPermission("BLUETOOTH_CONNECT", true, true);
						return;
					}
				}
			}
		} catch (Exception ex)
		{

		}
		try
		{
			TextView tw = findViewById(R.id.startbluetoothserver);
			tw.setVisibility(View.GONE);
			btService.disconnect();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("bluetoothclientwason", false);
			editor.commit();
		} catch (Exception ex)
		{

		}
	}

	/**
	 * Shows the talker label; on round screens it gets placeholder text and the lower layout a
	 * weight of 10.
	 */
	void showTalkingView()
	{
		try
		{
			TextView tw = findViewById(R.id.whostalking);
			tw.setVisibility(View.VISIBLE);
			tw.setText("");

			if (isRoundScreen)
			{
				tw.setText("11111111");
				float iWeight = 10;
				LinearLayout linear = findViewById(R.id.layoutdown);
				linear.getLayoutParams();
				linear.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, iWeight));
			}
		} catch (Exception ex)
		{

		}
	}


	/**
	 * Returns true when the view's laid-out text differs, ignoring case, from the given string,
	 * and then drops the first three characters, e.g. a laid-out "ABCDEF" becomes "DEF". Before
	 * the first layout getLayout returns null, the exception is caught and false is returned. With
	 * fewer than three characters substring throws after removed is set, so true is returned with
	 * the text unchanged.
	 */
	boolean trimDisplayedText(TextView inputtext, String insidetext)
	{
		boolean removed = false;
		try
		{
			removed = !inputtext.getLayout().getText().toString().equalsIgnoreCase(insidetext);
			if (removed)
			{
				inputtext.setText(inputtext.getLayout().getText().toString().substring(3));
				inputtext.requestLayout();
			}
		} catch (Exception ex5)
		{

		}
		return removed;
	}

	/**
	 * Reads every setting with a default and normalises it. Colours are validated by parsing them
	 * with a full alpha prefix, falling back to their defaults if that fails. Server roles win
	 * over client roles for both Bluetooth and Wi-Fi, and the "Pair device" placeholder becomes an
	 * empty device name.
	 */
	public void loadPreferences()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		//test and if bad format set default:
		try
		{
			keyColorHex = prefs.getString("fullscreencolor", "FFFF4D");
			Color.parseColor("#FF" + keyColorHex);
		} catch (Exception ex)
		{
			keyColorHex = "FFFF4D"; //default
		}
		//mic color
		try
		{
			micColorHex = prefs.getString("fullscreencolormic", "4DFF4D");
			Color.parseColor("#FF" + micColorHex);
		} catch (Exception ex)
		{
			micColorHex = "4DFF4D"; //default
		}
		//cam color
		try
		{
			camColorHex = prefs.getString("fullscreencolorcam", "4D4DFF");
			Color.parseColor("#FF" + camColorHex);
		} catch (Exception ex)
		{
			camColorHex = "4D4DFF"; //default
		}

		useDetectedSpeed = prefs.getBoolean("usedetectedspeed", true);


		screenEnabled = prefs.getBoolean("usescreen", true);
		vibrateAllowed = prefs.getBoolean("vibrateonpress", true);

		soundEnabled = prefs.getBoolean("usesound", true);
		longPressSettings = prefs.getBoolean("longpresstoactivatesettings", false);
		useDetectedSpeed = prefs.getBoolean("usedetectedspeed", true);
		selectedAlphabet = prefs.getString("selectedtyp", "Latin");
		try
		{
			// Only methods 1 and 2 exist; any other number, or text that is not a number, becomes
			// 1.
			notificationMethod = Integer.valueOf(prefs.getString("notificationmethod", "1"));
			if(notificationMethod!=1 && notificationMethod!=2)
				notificationMethod=1;
		} catch (Exception ex)
		{
			notificationMethod = 1;
		}

		// Notifications, torch and text sizes are phone-only; on round screens these fields keep
		// their previous values. With notifications on, direct vibration is turned off and the
		// notifications vibrate instead.
		if (!isRoundScreen)
		{
			notificationsEnabled = prefs.getBoolean("usenotification", false);
			if (notificationsEnabled)
			{
				vibrateAllowed = false;
			}
			flashEnabled = prefs.getBoolean("useflash", true);

		}
		bluetoothServerEnabled = prefs.getBoolean("bluetoothserver", false);
		bluetoothClientEnabled = prefs.getBoolean("bluetoothclient", false);
		if (bluetoothServerEnabled)
			bluetoothClientEnabled = false;
		selectedBluetoothDevice = prefs.getString("selectedbluetoothdevice", "Pair device");
		if (selectedBluetoothDevice.contains("Pair device"))
			selectedBluetoothDevice = "";

		try
		{
			manualSpeed = Integer.valueOf(prefs.getString("manualspeed", "60"));
		} catch (Exception ex)
		{
			manualSpeed = 60;
		}
		// The manual speed is applied only when detected speed is off; otherwise the estimate
		// keeps control of dotLength and dotMs.
		if (!useDetectedSpeed)
		{
			((TextView) findViewById(R.id.speedtextview)).setText(String.valueOf(manualSpeed));
			currentSpeed = manualSpeed;
			detectedSpeed = manualSpeed;
			dotLength = (int) (150.0 / manualSpeed * 40.0);
			dotMs = dotLength;
		}

		try
		{
			// Percent of full volume; onResume passes it to the player as a gain of soundVolume /
			// 100, so 50 gives 0.5.
			soundVolume = Integer.valueOf(prefs.getString("soundvolume", "100")); //like 100%
		} catch (Exception ex)
		{
			soundVolume = 100;
		}


		try
		{
			bluetoothId = Integer.valueOf(prefs.getString("bluetoothid", "1"));
		} catch (Exception ex)
		{
			bluetoothId = 1;
		}

		if (!isRoundScreen)
		{
			try
			{
				inputTextSize = Integer.valueOf(prefs.getString("inputtextsize", "14"));
			} catch (Exception ex)
			{
				inputTextSize = 14;
			}

			try
			{
				morseTextSize = Integer.valueOf(prefs.getString("morsetextsize", "14"));
			} catch (Exception ex)
			{
				morseTextSize = 14;
			}

			try
			{
				letterSpacing = Float.valueOf(prefs.getString("morsetextspacing", "1")) * 0.01f;
			} catch (Exception ex)
			{
				letterSpacing = 0.01f;
			}
		}

		wifiServerEnabled = prefs.getBoolean("wifiserver", false);
		wifiClientEnabled = prefs.getBoolean("wificlient", false);
		if (wifiServerEnabled)
			wifiClientEnabled = false;

		// wifiActive is true exactly when one Wi-Fi role is enabled; onResume compares it with the
		// old value to decide whether to restart the link.
		if (wifiServerEnabled || wifiClientEnabled)
			wifiActive = true;
		else
			wifiActive = false;

		wifiServerIp = prefs.getString("wifiserverip", "192.168.0.1");
		try
		{
			// Ports outside 0 to 65535, or text that is not a number, fall back to 5001.
			wifiServerPort = Integer.valueOf(prefs.getString("wifiserverport", "5001"));
			if (wifiServerPort < 0 || wifiServerPort > 65535)
				wifiServerPort = 5001;
		} catch (Exception ex)
		{
			wifiServerPort = 5001;
		}


		wifiRetranslate = prefs.getBoolean("wifiretranslate", true);
		wifiServerAlt = prefs.getBoolean("wifiserver", true);
		wifiServerOther = prefs.getBoolean("wifiserver", true);
		username = prefs.getString("username", "");


	}


	/**
	 * Forwards a key press over Bluetooth unless special mode is on. eventCounter is shared with
	 * sendEventUp, so the speed goes with the first event and then with every tenth press or
	 * release, and the counter wraps from 1000000 back to 1.
	 */
	void sendEventDown()
	{
		try
		{

			if (bluetoothServerEnabled || bluetoothClientEnabled)
			{
				if (bluetoothSpecialMode)
					return;
				btService.send("EVENT DOWN", 0, 0);


				if (eventCounter % 10 == 0)
				{
					btService.send("SPEED", currentSpeed, 0);
				}
				eventCounter = eventCounter + 1;
				if (eventCounter == 1000000)
				{
					eventCounter = 1;
				}

				// A client that is not connected reconnects on a key press, then reconnects are
				// blocked for 15000 ms so repeated presses do not restart the controller each
				// time.
				if (btService.bluetoothEnabled && bluetoothClientEnabled)
				{
					if (!connectionState.equals("Connected") && reconnectAllowed)
					{
						connectBluetoothFromPrefs();
						reconnectAllowed = false; //disable bluetooth reconnection check for given time to avoid reinitialising
						btService.setStatus("Reconnecting", false);
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									reconnectAllowed = true;
								} catch (Exception ex)
								{
								}
							}
						}, 15000);
					}
				}
			}

		} catch (Exception ex)
		{

		}
	}

	/**
	 * Release counterpart of sendEventDown with the same counter and speed rule, but without the
	 * reconnect step.
	 */
	void sendEventUp()
	{
		try
		{
			if (bluetoothServerEnabled || bluetoothClientEnabled)
			{
				if (bluetoothSpecialMode)
					return;
				btService.send("EVENT UP", 0, 0);


				if (eventCounter % 10 == 0)
				{
					btService.send("SPEED", currentSpeed, 0);
				}
				eventCounter = eventCounter + 1;
				if (eventCounter == 1000000)
				{
					eventCounter = 1;
				}
			}

		} catch (Exception ex)
		{

		}

	}

	/**
	 * Called from a new thread for each duration sample; synchronized so concurrent sample threads
	 * do not lose increments. Every fifth sample triggers a new speed estimate, so the speed
	 * readout changes at most once per five samples.
	 */
	synchronized void onSpeedSampleAdded()
	{
		speedSampleCount = speedSampleCount + 1;
		if (speedSampleCount >= 5)
		{
			speedSampleCount = 0;
			updateSpeedDisplay();
		}

	}

	/**
	 * Runs on the sample thread: estimates the speed, copies it into currentSpeed and dotLength,
	 * and recomputes adjustedDotMs, here falling back only when the result is zero or below. The
	 * readout update is posted to the UI thread, since views can only be touched there.
	 */
	void updateSpeedDisplay()
	{
		try
		{
			estimateDotSpeed();
			currentSpeed = detectedSpeed;
			dotLength = dotMs;
			adjustedDotMs = dotLength - speedAdjust;
			if (adjustedDotMs <= 0)
			{
				adjustedDotMs = dotLength;
				speedAdjust = 0;
			}
			Runnable pRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							((TextView) findViewById(R.id.speedtextview)).setText(String.valueOf(detectedSpeed));

						}
					});


				}
			};
			Thread pThread = new Thread(pRunnable);
			pThread.start();
		} catch (Exception ex)
		{
		}

	}

	public void resetButtonBackground(Button button)
	{
		button.setBackgroundDrawable(buttonNormalBackground);
	}

	public void pressButtonBackground(Button button)
	{
		button.setBackgroundDrawable(buttonPressedBackground);
	}

	/**
	 * Hands the value to SpeedUpdater on a new thread so the caller is not blocked.
	 */
	void updateSpeed(int speed)
	{
		try
		{
			Runnable speedUpdater = new SpeedUpdater(this, speed);
			new Thread(speedUpdater).start();
		} catch (Exception ex1)
		{
		}

	}


	/**
	 * On API 33 and above without POST_NOTIFICATIONS it shows the explanation, requests the
	 * permission and returns; a grant arrives with code 21 and calls this method again.
	 * notificationManager is only created past that check, so notification calls before then fail
	 * inside their try blocks.
	 */
	void showNotificationChannels()
	{
		try
		{

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) //android 13 and above need permission
			{

				if (targetSdk >= Build.VERSION_CODES.M)
				{if (!checkOrRequestPermission("POST_NOTIFICATIONS", false, false))
				{
					checkOrRequestPermission("POST_NOTIFICATIONS", true, true);
					return;
				}
				}

			}
		} catch (Exception ex)
		{

		}

		try
		{
			// Create the notification manager
			notificationManager = NotificationManagerCompat.from(this);

			// Method 2 creates separate dash and dot channels with their fixed vibration patterns
			// and no sound; method 1 creates one channel using speedpattern and no badge. Channels
			// exist only from API 26, so older devices return before any channel is built and rely
			// on the per-notification patterns instead.
			if (notificationMethod == 2)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					String description = getString(R.string.channel_description);
					dashChannel = new NotificationChannel(dashChannelId, "Method 2 Dash", NotificationManager.IMPORTANCE_HIGH);
					dashChannel.setDescription(description);
					dashChannel.enableVibration(true);
					dashChannel.setSound(null, null);
					dashChannel.setVibrationPattern(dashPattern);
					notificationManager.createNotificationChannel(dashChannel);
				}
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
				{
					return;
				}
				String description = getString(R.string.channel_description);
				dotChannel = new NotificationChannel(dotChannelId, "Method 2 Dot", NotificationManager.IMPORTANCE_HIGH);
				dotChannel.setDescription(description);
				dotChannel.enableVibration(true);
				dotChannel.setSound(null, null);
				dotChannel.setVibrationPattern(dotPattern);
				notificationManager.createNotificationChannel(dotChannel);

			} else
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
				{
					return;
				}
				String description = getString(R.string.channel_description);
				speedChannel = new NotificationChannel(defaultChannelId, "Method 1", NotificationManager.IMPORTANCE_HIGH);
				speedChannel.setDescription(description);
				speedChannel.enableVibration(true);
				speedChannel.setSound(null, null);
				speedChannel.setVibrationPattern(speedpattern);
				speedChannel.setShowBadge(false);
				notificationManager.createNotificationChannel(speedChannel);

			}

		} catch (Exception ex)
		{

		}
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A copy that finished at its start leaves the running one's player and process alone.
		if (finishedAtStart)
		{
			return;
		}
		try
		{
			// Sound is stopped and the native assets unloaded before the reference is dropped; any
			// failure is swallowed so vibration is still cancelled and the process still exits.
			player.stop(playerSoundId);
			player.unloadWavAssetsNative();
			player = null;
		} catch (Exception ex5)
		{

		}
		try
		{
			vibrator.cancel();
		} catch (Exception ex5)
		{

		}


		try
		{
			// exitApp ends the whole process, so every static field starts from its declared value
			// on the next launch.
			exitApp();
		} catch (Exception ex)
		{

		}
	}

	void exitApp()
	{
		try
		{
			System.exit(0);
		} catch (Exception ex)
		{

		}
	}

	/**
	 * The first press of each of the three stem buttons is consumed with no action; repeats and
	 * every other key go to the default handling.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		if (event.getRepeatCount() == 0)
		{
			if (keyCode == KeyEvent.KEYCODE_STEM_1)
			{
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_STEM_2)
			{
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_STEM_3)
			{
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Leaving the screen drops keep-screen-on and stops any running feedback so sound, torch and
	 * background do not stay on while paused; the current speed is then stored as a string.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		try
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception ex)
		{
		}
		try
		{
			stopFeedback(true);
		} catch (Exception ex)
		{
		}
		//store current speed
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("speed", String.valueOf(currentSpeed));
			editor.commit();
		} catch (Exception ex)
		{
		}

	}

	/**
	 * Code 20 retries the Bluetooth setup on a grant and shows a toast otherwise; code 21 builds
	 * the notification channels on a grant. An empty result array counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 20:
			{
				try
				{
					if ( grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					{
						connectBluetoothFromPrefs();
					}
					else
						{
							Toast.makeText(this, "You must allow bluetooth transmission to use bluetooth.", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex)
				{

				}
				return;
			}

			case 21:
			{
				//notification
				try
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						showNotificationChannels();
					}
				} catch (Exception ex)
				{

				}
			}
		}

	}

	/**
	 * Keeps the screen on, takes a snapshot of the settings that need action, reloads preferences,
	 * then acts only on what changed: Bluetooth role, notification state, text sizes and spacing,
	 * notification method, settings-button mode, Wi-Fi role and volume.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception ex)
		{
		}

		// READ PREFERENCES AGAIN
		boolean notificationsOn = notificationsEnabled;
		// These copies hold the values from before loadPreferences; every comparison below pairs a
		// copy with its reloaded field.
		boolean bluetoothWasOn = bluetoothServerEnabled;
		boolean bluetoothClientWasOn = bluetoothClientEnabled;
		String selectedbluetoothdevice = selectedBluetoothDevice;
		int selectedbluetoothid = bluetoothId;
		int morsetextsize = morseTextSize;
		int inputtextsize = inputTextSize;
		float letterspacing = letterSpacing;
		int notmethod = notificationMethod;
		boolean longpresstoactivatesettings = longPressSettings;
		boolean wifiwason = wifiActive;
		boolean wifiserver = wifiServerEnabled;
		boolean wificlient = wifiClientEnabled;

		int soundvolume = soundVolume;
		try
		{
			loadPreferences();
		} catch (Exception ex)
		{
		}


		//determine whether bluetooth client/server changed in the preferences:
		try
		{
			// Server newly on connects; server turned off stops it. Otherwise, if the client is
			// off, or was on with the same device and id, nothing restarts and a client that just
			// turned off is disconnected. Any other client change, such as a new device or id or
			// the client turning on, disconnects and connects again.
			if (bluetoothServerEnabled && !bluetoothWasOn)
			{
				connectBluetoothFromPrefs();
			} else if (!bluetoothServerEnabled && bluetoothWasOn)
			{
				stopBluetoothServer();
			} else if ((!bluetoothClientEnabled || bluetoothClientWasOn) && (!bluetoothClientEnabled || selectedbluetoothdevice.equals(selectedBluetoothDevice) && selectedbluetoothid == bluetoothId))
			{
				if (!bluetoothClientEnabled && bluetoothClientWasOn)
				{
					disconnectBluetoothClient();
				}
			} else
			{
				try
				{
					disconnectBluetoothClient();
				} catch (Exception ex)
				{

				}
				connectBluetoothFromPrefs();

			}
		} catch (Exception ex)
		{

		}

		try
		{
			if (!isRoundScreen)
			{
				// Channels are only built when notifications turn on; turning them off creates
				// nothing.
				if (notificationsOn != notificationsEnabled)
				{
					if (notificationsEnabled)
					{
						showNotificationChannels();
					}

				}
			}
		} catch (Exception ex)
		{

		}

		//check if morse or input text size changed
		if (!isRoundScreen)
		{
			// Text size and spacing are applied only when they changed, and only on the phone
			// layout where they are read.
			if (morsetextsize != morseTextSize)
			{
				((TextView) findViewById(R.id.settext)).setTextSize(morseTextSize);
			}
			if (inputtextsize != inputTextSize)
			{
				((TextView) findViewById(R.id.inputtext)).setTextSize(inputTextSize);
			}
			try
			{
				if (letterspacing != letterSpacing)
				{
					((TextView) findViewById(R.id.settext)).setLetterSpacing(letterSpacing);
				}
			} catch (Exception ex1)
			{

			}
		}


		try
		{
			// A changed method needs its own channels, so showNotificationChannels is called
			// again.
			if (notmethod != notificationMethod)
			{
				showNotificationChannels(); //includes check if notifications are allowed
			}
		} catch (Exception ex5)
		{

		}

		// The settings-button listener is rebuilt only when the preference flips: long-press mode
		// as in onCreate, or else a plain listener that opens settings on release.
		if (longpresstoactivatesettings != longPressSettings)
		{
			try
			{
				if (longPressSettings)
				{
					final GestureDetector mDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
					{
						@Override
						public void onLongPress(MotionEvent e)
						{
							super.onLongPress(e);
							StartSettings(null);
						}

						@Override
						public boolean onSingleTapUp(MotionEvent e)
						{
							try
							{
								Toast.makeText(getApplicationContext(), "Long press for SETTINGS", Toast.LENGTH_SHORT).show();
							} catch (Exception ex)
							{

							}
							return true;
						}


					});
					ImageButton stb = findViewById(R.id.settingsbutton);
					stb.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							mDetector.onTouchEvent(event);
							return true;
						}
					});
				} else
				{
					ImageButton stb = findViewById(R.id.settingsbutton);
					stb.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							if (event.getAction() == MotionEvent.ACTION_UP)
								StartSettings(null);
							return true;
						}
					});
				}

			} catch (Exception ex5)
			{

			}
		}


		// Any change in the Wi-Fi on/off state or role first closes the old link; stopWifi still
		// uses the old wifiIsServer because registerConnectivityReceiver, which sets the new role,
		// runs after it.
		if (wifiwason != wifiActive || wifiserver != wifiServerEnabled || wificlient != wifiClientEnabled)
		{
			if (wifiActive)
			{
				stopWifi();
				registerConnectivityReceiver();
			} else
			{
				stopWifi();
			}
		}

		try
		{
			if (soundvolume != soundVolume)
			{
				// The new volume percent is turned into a gain between 0 and 1.
				player.setGain(0, soundVolume / 100f);
			}
		} catch (Exception ex1)
		{

		}

	}

	/**
	 * Handles a key press. It starts feedback, classifies the gap since the last release, writes a
	 * letter or word space when the gap is long enough, stores the gap as a speed sample when it
	 * lies inside a character, and starts vibration. A remote event passes false and so is not
	 * sent on over Bluetooth or Wi-Fi.
	 */
	void onMorseKeyDown(boolean userKeyDown)
	{
		try
		{

			keyDownFlag = true;
			inputSource = "morse";
			inputSourceType = "key";

			startFeedback(true);

			// dotMs is the detected dot length; dotLength follows the manual speed unless
			// updateSpeedDisplay has copied the estimate into it.
			int dot = dotLength;
			if (useDetectedSpeed)
				dot = dotMs;

			lastKeyDownTime = System.currentTimeMillis();
			// lastKeyUpTime is 0 after Clear, so the first press after a clear records no gap.
			if ((lastKeyDownTime - lastKeyUpTime) > 0 && lastKeyUpTime > 0)
			{
				lastGapMs = lastKeyDownTime - lastKeyUpTime;

				// With a 100 ms dot a gap of at least (int)(100 * 7 * 0.7) = 490 ms is a word
				// space, at least (int)(3 * 0.8 * 100) = 240 ms a letter space, and anything
				// shorter a gap inside a character.
				if (lastGapMs >= (int) (dot * 7 * 0.7))
				{ //word gap
					lastSymbol = wordSeparator;
					WriteSpaceWord(null);

				} else if (lastGapMs >= (int) (3 * 0.8 * dot))
				{ //letter gap
					lastSymbol = spaceSymbol;
					WriteSpace(null);

				} else
				{ //gap between symbols
					lastSymbol = "PS";
				}

				// Only gaps inside a character are stored, since they are about one dot long and
				// fit the dot bucket in scoreDotSpeed; gaps under 23 ms or of 4000 ms or more are
				// ignored.
				if (useDetectedSpeed && lastGapMs >= 23 && lastGapMs < 4000 && !lastSymbol.equals(spaceSymbol) && !lastSymbol.equals(wordSeparator))
				{
					try
					{
						// At the cap of maxRecentDurations (16) the oldest sample is removed
						// before the new one is added, so the list never grows past 16.
						if (recentDurations.size() >= maxRecentDurations)
						{
							final ListIterator<Integer> it = recentDurations.listIterator();
							it.next();
							it.remove();
						}
					} catch (Exception ex5)
					{

					}

					try
					{
						recentDurations.add((int) lastGapMs);
					} catch (Exception ex5)
					{

					}
					try
					{
						Runnable updateSpeedRunnable = new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									onSpeedSampleAdded();
								} catch (Exception ex)
								{
								}
							}
						};
						Thread updateSpeedThread = new Thread(updateSpeedRunnable);
						updateSpeedThread.start();
					} catch (Exception ex5)
					{

					}
				}
			}

			keyState = 1;
			// A 10000 ms vibration starts on press and onMorseKeyUp cancels it, so it lasts as
			// long as the key is held, up to ten seconds.
			if (vibrateEnabled && vibrateAllowed)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					vibrator.vibrate(VibrationEffect.createOneShot(10000, VibrationEffect.DEFAULT_AMPLITUDE));
				} else
				{
					vibrator.vibrate(10000);
				}
			}

		} catch (Exception ex5)
		{

		}

		if (userKeyDown)
		{
			try
			{
				sendEventDown();
			} catch (Exception ex5)
			{

			}
		}

		try
		{
			if (notificationsEnabled && notificationMethod == 1)
				showStatusNotification();
		} catch (Exception ex5)
		{

		}

		// wifiLink only exists once registerConnectivityReceiver has run; otherwise the send fails
		// inside this try.
		try
		{
			//only forward events made by the local user
			if (userKeyDown && wifiActive)
				wifiLink.send("EVENTDOWN");
		} catch (Exception ex1)
		{

		}
	}

	/**
	 * Handles a release. It stops feedback, classifies the press as dot or dash, stores the press
	 * length as a speed sample, cancels vibration and schedules decoding; a user release is also
	 * forwarded and clears method 1 notifications.
	 */
	void onMorseKeyUp(boolean userKeyUp)
	{
		try
		{

			keyDownFlag = false;
			inputSource = "morse";
			inputSourceType = "key";

			stopFeedback(true);

			int dot = dotLength;
			if (useDetectedSpeed)
				dot = dotMs;

			lastKeyUpTime = System.currentTimeMillis();
			if ((lastKeyUpTime - lastKeyDownTime) > 0 && lastKeyDownTime > 0)
			{
				lastPressMs = lastKeyUpTime - lastKeyDownTime;

				// With a 100 ms dot a press of at least (int)(3 * 0.7 * 100) = 210 ms is a dash;
				// anything shorter is a dot, so a 150 ms press writes a dot.
				if (lastPressMs >= (int) (3 * 0.7 * dot))
				{ //dash
					lastSymbol = dashSymbol;
					WriteDash(null);

				} else
				{ //if dot
					if (lastPressMs >= (int) (dot * 0.5 * 1))
						lastSymbol = dotSymbol;
					else
						lastSymbol = dotSymbol;
					WriteDot(null);

				}

				if (useDetectedSpeed)
				{
					// Press lengths under 23 ms or of 4000 ms or more are left out of the speed
					// samples; the symbol has already been written either way.
					if (lastPressMs >= 23 && lastPressMs < 4000)
					{ //ignore implausible durations
						try
						{
							if (recentDurations.size() >= maxRecentDurations)
							{
								final ListIterator<Integer> it = recentDurations.listIterator();
								it.next();
								it.remove();
							}
						} catch (Exception ex5)
						{

						}

						try
						{
							recentDurations.add((int) lastPressMs);
						} catch (Exception ex5)
						{

						}
						try
						{
							Runnable updateSpeedRunnable = new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										onSpeedSampleAdded();
									} catch (Exception ex)
									{
									}
								}
							};
							Thread updateSpeedThread = new Thread(updateSpeedRunnable);
							updateSpeedThread.start();
						} catch (Exception ex5)
						{

						}
					}
				}


			}

			keyState = 0;
			if (vibrateEnabled && vibrateAllowed)
			{
				vibrator.cancel();
			}


		} catch (Exception ex5)
		{

		}


		try
		{
			if (wifiActive && userKeyUp == false)
			{ //events from the other side are decoded right away
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{

						try
						{
							decodeAndShow(typedMorse);
						} catch (Exception ex)
						{
						}

					}
				});
			} else
			{
				//decode after a pause of one second
				try
				{
					// Each release cancels the pending decode and schedules a new one 1000 ms
					// later, so decoding runs one second after the last release unless a letter or
					// word gap decodes first.
					gapHandler.removeCallbacksAndMessages(null);
				} catch (Exception ex)
				{

				}

				// The handler is bound to the thread that called this method, which is the UI
				// thread for touch events, so the delayed decode can update the views.
				gapHandler = new Handler();
				gapHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							decodeAndShow(typedMorse);
						} catch (Exception ex)
						{
						}

					}
				}, 1000);
			}

		} catch (Exception ex1)
		{

		}
		if (userKeyUp)
		{
			try
			{
				sendEventUp();
			} catch (Exception ex5)
			{

			}
		}


		try
		{
			if (notificationsEnabled && notificationMethod == 1)
				notificationManager.cancelAll();
		} catch (Exception ex5)
		{

		}

		try
		{
			//only forward events made by the local user
			if (userKeyUp && wifiActive)
				wifiLink.send("EVENTUP");
		} catch (Exception ex1)
		{

		}


	}

	/**
	 * Builds the whole table on each call. Each entry gives the output symbol, the code in "." and
	 * "-", a third value that lookupCharacter does not read, and the alphabet name that
	 * lookupCharacter filters on. Within one alphabet the earliest row wins, so later rows with
	 * the same code are never returned.
	 */
	void loadMorseTable()
	{
		try
		{
			morseTable = new ArrayList<MorseEntry>();
			morseTable.add(new MorseEntry("A", ".-", "A", "Latin"));
			morseTable.add(new MorseEntry("B", "-...", "B", "Latin"));
			morseTable.add(new MorseEntry("C", "-.-.", "C", "Latin"));
			morseTable.add(new MorseEntry("D", "-..", "D", "Latin"));
			morseTable.add(new MorseEntry("E", ".", "E", "Latin"));
			morseTable.add(new MorseEntry("F", "..-.", "F", "Latin"));
			morseTable.add(new MorseEntry("G", "--.", "G", "Latin"));
			morseTable.add(new MorseEntry("H", "....", "H", "Latin"));
			morseTable.add(new MorseEntry("I", "..", "I", "Latin"));
			morseTable.add(new MorseEntry("J", ".---", "J", "Latin"));
			morseTable.add(new MorseEntry("K", "-.-", "K", "Latin"));
			morseTable.add(new MorseEntry("L", ".-..", "L", "Latin"));
			morseTable.add(new MorseEntry("M", "--", "M", "Latin"));
			morseTable.add(new MorseEntry("N", "-.", "N", "Latin"));
			morseTable.add(new MorseEntry("O", "---", "O", "Latin"));
			morseTable.add(new MorseEntry("P", ".--.", "P", "Latin"));
			morseTable.add(new MorseEntry("Q", "--.-", "Q", "Latin"));
			morseTable.add(new MorseEntry("R", ".-.", "R", "Latin"));
			morseTable.add(new MorseEntry("S", "...", "S", "Latin"));
			morseTable.add(new MorseEntry("T", "-", "T", "Latin"));
			morseTable.add(new MorseEntry("U", "..-", "U", "Latin"));
			morseTable.add(new MorseEntry("V", "...-", "V", "Latin"));
			morseTable.add(new MorseEntry("W", ".--", "W", "Latin"));
			morseTable.add(new MorseEntry("X", "-..-", "X", "Latin"));
			morseTable.add(new MorseEntry("Y", "-.--", "Y", "Latin"));
			morseTable.add(new MorseEntry("Z", "--..", "Z", "Latin"));

			// Rows tagged Cyrillic; when Cyrillic is selected, lookupCharacter returns the first
			// of these rows for a code before any Numbers or Punctuation row that comes later.
			morseTable.add(new MorseEntry("\u0410", ".-", "A", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0411", "-...", "B", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0412", ".--", "W", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0413", "--.", "G", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0414", "-..", "D", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0415", ".", "E", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0416", "...-", "V", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0417", "--..", "Z", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0418", "..", "I", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0406", "..", "I", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0419", ".---", "J", "Cyrillic"));
			morseTable.add(new MorseEntry("\u041a", "-.-", "K", "Cyrillic"));
			morseTable.add(new MorseEntry("\u041b", ".-..", "L", "Cyrillic"));
			morseTable.add(new MorseEntry("\u041c", "--", "M", "Cyrillic"));
			morseTable.add(new MorseEntry("\u041d", "-.", "N", "Cyrillic"));
			morseTable.add(new MorseEntry("\u041e", "---", "O", "Cyrillic"));
			morseTable.add(new MorseEntry("\u041f", ".--.", "P", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0420", ".-.", "R", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0421", "...", "S", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0422", "-", "T", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0423", "..-", "U", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0424", "..-.", "F", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0425", "....", "H", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0426", "-.-.", "C", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0427", "---.", "\u00d6", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0428", "----", "CH", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0429", "--.-", "Q", "Cyrillic"));
			morseTable.add(new MorseEntry("\u042c", "-..-", "X", "Cyrillic"));
			morseTable.add(new MorseEntry("\u042a", "-..-", "X", "Cyrillic"));
			morseTable.add(new MorseEntry("\u042b", "-.--", "Y", "Cyrillic"));
			morseTable.add(new MorseEntry("\u042c", "-.--", "Y", "Cyrillic"));
			morseTable.add(new MorseEntry("\u042d", "..-..", "\u00c9", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0404", "..-..", "\u00c9", "Cyrillic"));
			morseTable.add(new MorseEntry("\u042e", "..--", "\u00dc", "Cyrillic"));
			morseTable.add(new MorseEntry("\u042f", ".-.-", "\u00c4", "Cyrillic"));
			morseTable.add(new MorseEntry("\u0407", ".---.", "", "Cyrillic"));


			morseTable.add(new MorseEntry("\u0391", ".-", "A", "Greek"));
			morseTable.add(new MorseEntry("\u0392", "-...", "B", "Greek"));
			morseTable.add(new MorseEntry("\u0393", "--.", "G", "Greek"));
			morseTable.add(new MorseEntry("\u0394", "-..", "D", "Greek"));
			morseTable.add(new MorseEntry("\u0395", ".", "E", "Greek"));
			morseTable.add(new MorseEntry("\u0396", "--..", "Z", "Greek"));
			morseTable.add(new MorseEntry("\u0397", "....", "H", "Greek"));
			morseTable.add(new MorseEntry("\u0398", "-.-.", "C", "Greek"));
			morseTable.add(new MorseEntry("\u0399", "..", "I", "Greek"));
			morseTable.add(new MorseEntry("\u039a", "-.-", "K", "Greek"));
			morseTable.add(new MorseEntry("\u039b", ".-..", "L", "Greek"));
			morseTable.add(new MorseEntry("\u039c", "--", "M", "Greek"));
			morseTable.add(new MorseEntry("\u039d", "-.", "N", "Greek"));
			morseTable.add(new MorseEntry("\u039e", "-..-", "X", "Greek"));
			morseTable.add(new MorseEntry("\u039f", "---", "O", "Greek"));
			morseTable.add(new MorseEntry("\u03a0", ".--.", "P", "Greek"));
			morseTable.add(new MorseEntry("\u03a1", ".-.", "R", "Greek"));
			morseTable.add(new MorseEntry("\u03a3", "...", "S", "Greek"));
			morseTable.add(new MorseEntry("\u03a4", "-", "T", "Greek"));
			morseTable.add(new MorseEntry("\u03a5", "-.--", "Y", "Greek"));
			morseTable.add(new MorseEntry("\u03a6", "..-.", "F", "Greek"));
			morseTable.add(new MorseEntry("\u03a7", "----", "CH", "Greek"));
			morseTable.add(new MorseEntry("\u03a8", "--.-", "Q", "Greek"));
			morseTable.add(new MorseEntry("\u03a9", ".--", "W", "Greek"));

			// Rows tagged Hebrew; with Hebrew selected, a code with no Hebrew row can still decode
			// through the Numbers or Punctuation rows below.
			morseTable.add(new MorseEntry("\u05d0", ".-", "A", "Hebrew"));
			morseTable.add(new MorseEntry("\u05d1", "-...", "B", "Hebrew"));
			morseTable.add(new MorseEntry("\u05d2", "--.", "G", "Hebrew"));
			morseTable.add(new MorseEntry("\u05d3", "-..", "D", "Hebrew"));
			morseTable.add(new MorseEntry("\u05d4", "---", "O", "Hebrew"));
			morseTable.add(new MorseEntry("\u05d5", ".", "E", "Hebrew"));
			morseTable.add(new MorseEntry("\u05d6", "--..", "Z", "Hebrew"));
			morseTable.add(new MorseEntry("\u05d7", "....", "H", "Hebrew"));
			morseTable.add(new MorseEntry("\u05d8", "..-", "U", "Hebrew"));
			morseTable.add(new MorseEntry("\u05d9", "..", "I", "Hebrew"));
			morseTable.add(new MorseEntry("\u05db", "-.-", "K", "Hebrew"));
			morseTable.add(new MorseEntry("\u05dc", ".-..", "L", "Hebrew"));
			morseTable.add(new MorseEntry("\u05de", "--", "M", "Hebrew"));
			morseTable.add(new MorseEntry("\u05e0", "-.", "N", "Hebrew"));
			morseTable.add(new MorseEntry("\u05e1", "-.-.", "C", "Hebrew"));
			morseTable.add(new MorseEntry("\u05e2", ".---", "J", "Hebrew"));
			morseTable.add(new MorseEntry("\u05e4", ".--.", "P", "Hebrew"));
			morseTable.add(new MorseEntry("\u05e6", ".--", "W", "Hebrew"));
			morseTable.add(new MorseEntry("\u05e7", "--.-", "Q", "Hebrew"));
			morseTable.add(new MorseEntry("\u05e8", ".-.", "R", "Hebrew"));
			morseTable.add(new MorseEntry("\u05e9", "...", "S", "Hebrew"));
			morseTable.add(new MorseEntry("\u05ea", "-", "T", "Hebrew"));


			// Rows tagged Persian; a Persian row whose code is also used by a punctuation mark
			// comes earlier in the table, so it wins whenever Persian is selected.
			morseTable.add(new MorseEntry("\u0627", ".-", "A", "Persian"));
			morseTable.add(new MorseEntry("\u0628", "-...", "B", "Persian"));
			morseTable.add(new MorseEntry("\u067e", ".--.", "P", "Persian"));
			morseTable.add(new MorseEntry("\u062a", "-", "T", "Persian"));
			morseTable.add(new MorseEntry("\u062b", "-.-.", "C", "Persian"));
			morseTable.add(new MorseEntry("\u062c", ".---", "J", "Persian"));
			morseTable.add(new MorseEntry("\u0686", "---.", "\u00d6", "Persian"));
			morseTable.add(new MorseEntry("\u062d", "....", "H", "Persian"));
			morseTable.add(new MorseEntry("\u062e", "-..-", "X", "Persian"));
			morseTable.add(new MorseEntry("\u062f", "-..", "D", "Persian"));
			morseTable.add(new MorseEntry("\u0630", "...-", "V", "Persian"));
			morseTable.add(new MorseEntry("\u0631", ".-.", "R", "Persian"));
			morseTable.add(new MorseEntry("\u0632", "--..", "Z", "Persian"));
			morseTable.add(new MorseEntry("\u0698", "--.", "G", "Persian"));
			morseTable.add(new MorseEntry("\u0633", "...", "S", "Persian"));
			morseTable.add(new MorseEntry("\u0634", "----", "CH", "Persian"));
			morseTable.add(new MorseEntry("\u0635", ".-.-", "\u00c4", "Persian"));
			morseTable.add(new MorseEntry("\u0636", "..-..", "\u00c9", "Persian"));
			morseTable.add(new MorseEntry("\u0637", "..-", "U", "Persian"));
			morseTable.add(new MorseEntry("\u0638", "-.--", "Y", "Persian"));
			morseTable.add(new MorseEntry("\u0639", "---", "O", "Persian"));
			morseTable.add(new MorseEntry("\u063a", "..--", "\u00dc", "Persian"));
			morseTable.add(new MorseEntry("\u0641", "..-.", "F", "Persian"));
			morseTable.add(new MorseEntry("\u0642", "---...", ":", "Persian"));
			morseTable.add(new MorseEntry("\u06a9", "-.-", "K", "Persian"));
			morseTable.add(new MorseEntry("\u06af", "--.-", "Q", "Persian"));
			morseTable.add(new MorseEntry("\u0644", ".-..", "L", "Persian"));
			morseTable.add(new MorseEntry("\u0645", "--", "M", "Persian"));
			morseTable.add(new MorseEntry("\u0646", "-.", "N", "Persian"));
			morseTable.add(new MorseEntry("\u0648", ".--", "W", "Persian"));
			morseTable.add(new MorseEntry("\u0647", ".", "E", "Persian"));
			morseTable.add(new MorseEntry("\u06cc", "..", "I", "Persian"));

			morseTable.add(new MorseEntry("\u062b", "-.-.", "C", "Arabic"));
			morseTable.add(new MorseEntry("\u062c", ".---", "J", "Arabic"));
			morseTable.add(new MorseEntry("\u062d", "....", "H", "Arabic"));
			morseTable.add(new MorseEntry("\u062e", "---", "O", "Arabic"));
			morseTable.add(new MorseEntry("\u062f", "-..", "D", "Arabic"));
			morseTable.add(new MorseEntry("\u0630", "--..", "Z", "Arabic"));
			morseTable.add(new MorseEntry("\u0631", ".-.", "R", "Arabic"));
			morseTable.add(new MorseEntry("\u0632", "---.", "\u00d6", "Arabic"));
			morseTable.add(new MorseEntry("\u0633", "...", "S", "Arabic"));
			morseTable.add(new MorseEntry("\u0634", "----", "CH", "Arabic"));
			morseTable.add(new MorseEntry("\u0635", "-..-", "X", "Arabic"));
			morseTable.add(new MorseEntry("\u0636", "...-", "V", "Arabic"));
			morseTable.add(new MorseEntry("\u0637", "..-", "U", "Arabic"));
			morseTable.add(new MorseEntry("\u0638", "-.--", "Y", "Arabic"));
			morseTable.add(new MorseEntry("\u0639", ".-.-", "\u00c4", "Arabic"));
			morseTable.add(new MorseEntry("\u063a", "--.", "G", "Arabic"));
			morseTable.add(new MorseEntry("\u0641", "..-.", "F", "Arabic"));
			morseTable.add(new MorseEntry("\u0642", "--.-", "Q", "Arabic"));
			morseTable.add(new MorseEntry("\u0643", "-.-", "K", "Arabic"));
			morseTable.add(new MorseEntry("\u0644", ".-..", "L", "Arabic"));
			morseTable.add(new MorseEntry("\u0645", "--", "M", "Arabic"));
			morseTable.add(new MorseEntry("\u0646", "-.", "N", "Arabic"));
			morseTable.add(new MorseEntry("\u0647", "..-..", "\u00c9", "Arabic"));
			morseTable.add(new MorseEntry("\u0648", ".--", "W", "Arabic"));
			morseTable.add(new MorseEntry("\u064a", "..", "I", "Arabic"));
			morseTable.add(new MorseEntry("\ufe80", ".", "E", "Arabic")); //Hamza
			morseTable.add(new MorseEntry("\u0627", ".-", "A", "Arabic"));
			morseTable.add(new MorseEntry("\u0628", "-...", "B", "Arabic"));
			morseTable.add(new MorseEntry("\u062a", "-", "T", "Arabic"));

			morseTable.add(new MorseEntry("\u3131", ".-..", "L", "Korean"));
			morseTable.add(new MorseEntry("\u3134", "..-.", "F", "Korean"));
			morseTable.add(new MorseEntry("\u3137", "-...", "B", "Korean"));
			morseTable.add(new MorseEntry("\u3139", "...-", "V", "Korean"));
			morseTable.add(new MorseEntry("\u3141", "--", "M", "Korean"));
			morseTable.add(new MorseEntry("\u3142", ".--", "W", "Korean"));
			morseTable.add(new MorseEntry("\u3145", "--.", "G", "Korean"));
			morseTable.add(new MorseEntry("\u3147", "-.-", "K", "Korean"));
			morseTable.add(new MorseEntry("\u3148", ".--.", "P", "Korean"));
			morseTable.add(new MorseEntry("\u314a", "-.-.", "C", "Korean"));
			morseTable.add(new MorseEntry("\u314b", "-..-", "X", "Korean"));
			morseTable.add(new MorseEntry("\u314c", "--..", "Z", "Korean"));
			morseTable.add(new MorseEntry("\u314d", "---", "O", "Korean"));
			morseTable.add(new MorseEntry("\u314e", ".---", "J", "Korean"));
			morseTable.add(new MorseEntry("\u314f", ".", "E", "Korean"));
			morseTable.add(new MorseEntry("\u3151", "..", "I", "Korean"));
			morseTable.add(new MorseEntry("\u3153", "-", "T", "Korean"));
			morseTable.add(new MorseEntry("\u3155", "...", "S", "Korean"));
			morseTable.add(new MorseEntry("\u3157", ".-", "A", "Korean"));
			morseTable.add(new MorseEntry("\u315b", "-.", "N", "Korean"));
			morseTable.add(new MorseEntry("\u315c", "....", "H", "Korean"));
			morseTable.add(new MorseEntry("\u3160", ".-.", "R", "Korean"));
			morseTable.add(new MorseEntry("\u3161", "-..", "D", "Korean"));
			morseTable.add(new MorseEntry("\u3163", "..-", "U", "Korean"));
			morseTable.add(new MorseEntry("\u3154", "-.--", "Y", "Korean"));
			morseTable.add(new MorseEntry("\u3150", "--.-", "Q", "Korean"));
			morseTable.add(new MorseEntry("\u3156", ".....-", "SU", "Korean"));
			morseTable.add(new MorseEntry("\u3152", "....-", "IU", "Korean"));


			// Rows tagged Japanese, including several five-element codes; with Japanese selected
			// "-..-." returns the Japanese row, while with Latin selected the same code skips
			// these rows and returns "/" from Punctuation.
			morseTable.add(new MorseEntry("\u3044", ".-", "A", "Japanese"));
			morseTable.add(new MorseEntry("\u308d", ".-.-", "\u00c4", "Japanese"));
			morseTable.add(new MorseEntry("\u306f", "-...", "B", "Japanese"));
			morseTable.add(new MorseEntry("\u306b", "-.-.", "C", "Japanese"));
			morseTable.add(new MorseEntry("\u307b", "-..", "D", "Japanese"));
			morseTable.add(new MorseEntry("\u3078", ".", "E", "Japanese"));
			morseTable.add(new MorseEntry("\u3068", "..-..", "\u00c9", "Japanese"));
			morseTable.add(new MorseEntry("\u3061", "..-.", "F", "Japanese"));
			morseTable.add(new MorseEntry("\u308a", "--.", "G", "Japanese"));
			morseTable.add(new MorseEntry("\u306c", "....", "H", "Japanese"));
			morseTable.add(new MorseEntry("\u308b", "-.--.", "(", "Japanese"));
			morseTable.add(new MorseEntry("\u3092", ".---", "J", "Japanese"));
			morseTable.add(new MorseEntry("\u308f", "-.-", "K", "Japanese"));
			morseTable.add(new MorseEntry("\u304b", ".-..", "L", "Japanese"));
			morseTable.add(new MorseEntry("\u3088", "--", "M", "Japanese"));
			morseTable.add(new MorseEntry("\u305f", "-.", "N", "Japanese"));
			morseTable.add(new MorseEntry("\u308c", "---", "O", "Japanese"));
			morseTable.add(new MorseEntry("\u305d", "---.", "\u00d6", "Japanese"));
			morseTable.add(new MorseEntry("\u3064", ".--.", "P", "Japanese"));
			morseTable.add(new MorseEntry("\u306d", "--.-", "Q", "Japanese"));
			morseTable.add(new MorseEntry("\u306a", ".-.", "R", "Japanese"));
			morseTable.add(new MorseEntry("\u3089", "...", "S", "Japanese"));
			morseTable.add(new MorseEntry("\u3080", "-", "T", "Japanese"));
			morseTable.add(new MorseEntry("\u3046", "..-", "U", "Japanese"));
			morseTable.add(new MorseEntry("\u3090", ".-..-", "\u0141", "Japanese"));
			morseTable.add(new MorseEntry("\u306e", "..--", "\u00dc", "Japanese"));
			morseTable.add(new MorseEntry("\u304a", ".-...", "&", "Japanese"));
			morseTable.add(new MorseEntry("\u304f", "...-", "V", "Japanese"));
			morseTable.add(new MorseEntry("\u3084", ".--", "W", "Japanese"));
			morseTable.add(new MorseEntry("\u307e", "-..-", "X", "Japanese"));
			morseTable.add(new MorseEntry("\u3051", "-.--", "Y", "Japanese"));
			morseTable.add(new MorseEntry("\u3075", "--..", "Z", "Japanese"));
			morseTable.add(new MorseEntry("\u3053", "----", "CH", "Japanese"));
			morseTable.add(new MorseEntry("\u3048", "-.---", ")", "Japanese"));
			morseTable.add(new MorseEntry("\u3066", ".-.--", "", "Japanese"));
			morseTable.add(new MorseEntry("\u3042", "--.--", "\u00d1", "Japanese"));
			morseTable.add(new MorseEntry("\u3055", "-.-.-", ";", "Japanese"));
			morseTable.add(new MorseEntry("\u304d", "-.-..", "\u00c7", "Japanese"));
			morseTable.add(new MorseEntry("\u3086", "-..--", "", "Japanese"));
			morseTable.add(new MorseEntry("\u3081", "-...-", "=", "Japanese"));
			morseTable.add(new MorseEntry("\u307f", "..-.-", "", "Japanese"));
			morseTable.add(new MorseEntry("\u3057", "--.-.", "\u011c", "Japanese"));
			morseTable.add(new MorseEntry("\u3091", ".--..", "\u00de", "Japanese"));
			morseTable.add(new MorseEntry("\u3072", "--..-", "\u017b", "Japanese"));
			morseTable.add(new MorseEntry("\u3082", "-..-.", "/", "Japanese"));
			morseTable.add(new MorseEntry("\u305b", ".---.", "\u0134", "Japanese"));
			morseTable.add(new MorseEntry("\u3059", "---.-", "", "Japanese"));


			// Rows tagged Devangari, in several groups; codes repeat across groups (for example
			// "-.-" appears more than once), and only the earliest row for a code is ever
			// returned.
			morseTable.add(new MorseEntry("\u093e", ".-", "A", "Devangari"));
			morseTable.add(new MorseEntry("\u093f", "-..", "D", "Devangari"));
			morseTable.add(new MorseEntry("\u0941", "..-", "U", "Devangari"));
			morseTable.add(new MorseEntry("\u0947", "..-.", "F", "Devangari"));
			morseTable.add(new MorseEntry("\u094b", "---", "O", "Devangari"));
			morseTable.add(new MorseEntry("\u0915", "-.-", "K", "Devangari"));
			morseTable.add(new MorseEntry("\u0917", "--.", "G", "Devangari"));
			morseTable.add(new MorseEntry("\u091a", "-.-.", "C", "Devangari"));
			morseTable.add(new MorseEntry("\u091c", ".---", "J", "Devangari"));
			morseTable.add(new MorseEntry("\u091f", ".-.-", "\u00c4", "Devangari"));
			morseTable.add(new MorseEntry("\u0921", "..--", "\u00dc", "Devangari"));
			morseTable.add(new MorseEntry("\u0924", ".--", "W", "Devangari"));
			morseTable.add(new MorseEntry("\u0926", "--..", "Z", "Devangari"));
			morseTable.add(new MorseEntry("\u0928", "-.", "N", "Devangari"));
			morseTable.add(new MorseEntry("\u092a", ".--.", "P", "Devangari"));
			morseTable.add(new MorseEntry("\u092c", "-...", "B", "Devangari"));
			morseTable.add(new MorseEntry("\u092e", "--", "M", "Devangari"));
			morseTable.add(new MorseEntry("\u092f", "-.--", "Y", "Devangari"));
			morseTable.add(new MorseEntry("\u0930", ".-.", "R", "Devangari"));
			morseTable.add(new MorseEntry("\u0932", ".-..", "L", "Devangari"));
			morseTable.add(new MorseEntry("\u0935", "...-", "V", "Devangari"));
			morseTable.add(new MorseEntry("\u0938", "...", "S", "Devangari"));
			morseTable.add(new MorseEntry("\u0939", "....", "H", "Devangari"));
			morseTable.add(new MorseEntry("\u0943", "---.", "\u00d6", "Devangari"));
			morseTable.add(new MorseEntry("\u0915\u094d\u0937", "--.-", "Q", "Devangari"));
			morseTable.add(new MorseEntry("\u091c\u094d\u091e", "-..-", "X", "Devangari"));

			morseTable.add(new MorseEntry("\u092e\u0947\u0902", "----", "MM", "Devangari"));

			morseTable.add(new MorseEntry("\u0905", "-.-", "TA", "Devangari"));
			morseTable.add(new MorseEntry("\u0907", "--..", "TD", "Devangari"));
			morseTable.add(new MorseEntry("\u0909", "-..-", "TU", "Devangari"));
			morseTable.add(new MorseEntry("\u090f", "-..-.", "TF", "Devangari"));
			morseTable.add(new MorseEntry("\u0913", "----", "TO", "Devangari"));
			morseTable.add(new MorseEntry("\u0915\u094d", "--.-", "TK", "Devangari"));
			morseTable.add(new MorseEntry("\u0917\u094d", "---.", "TG", "Devangari"));
			morseTable.add(new MorseEntry("\u091a\u094d", "--.-.", "TC", "Devangari"));
			morseTable.add(new MorseEntry("\u091c\u094d", "-.---", "TJ", "Devangari"));
			morseTable.add(new MorseEntry("\u091f\u094d", "-.-.-", "T\u00c4", "Devangari"));
			morseTable.add(new MorseEntry("\u0921\u094d", "-..--", "T\u00dc", "Devangari"));
			morseTable.add(new MorseEntry("\u0924\u094d", "-.--", "TW", "Devangari"));
			morseTable.add(new MorseEntry("\u0926\u094d", "---..", "TZ", "Devangari"));
			morseTable.add(new MorseEntry("\u0928\u094d", "--.", "TN", "Devangari"));
			morseTable.add(new MorseEntry("\u092a\u094d", "-.--.", "TP", "Devangari"));
			morseTable.add(new MorseEntry("\u092c\u094d", "--...", "TB", "Devangari"));
			morseTable.add(new MorseEntry("\u092e\u094d", "---", "TM", "Devangari"));
			morseTable.add(new MorseEntry("\u092f\u094d", "--.--", "TY", "Devangari"));
			morseTable.add(new MorseEntry("\u0930\u094d", "-.-.", "TR", "Devangari"));
			morseTable.add(new MorseEntry("\u0932\u094d", "-.-..", "TL", "Devangari"));
			morseTable.add(new MorseEntry("\u0935\u094d", "-...-", "TV", "Devangari"));
			morseTable.add(new MorseEntry("\u0938\u094d", "-...", "TS", "Devangari"));
			morseTable.add(new MorseEntry("\u0939\u094d", "-....", "TH", "Devangari"));
			morseTable.add(new MorseEntry("\u093c", "----.", "T\u00d6", "Devangari"));
			morseTable.add(new MorseEntry("\u0915\u094d\u0937\u094d", "---.-", "TQ", "Devangari"));
			morseTable.add(new MorseEntry("\u091c\u094d\u091e\u094d", "--..-", "TX", "Devangari"));
			morseTable.add(new MorseEntry("\u0939\u0948", "-----", "TMM", "Devangari"));

			morseTable.add(new MorseEntry("\u0903", "..-", "EA", "Devangari"));
			morseTable.add(new MorseEntry("\u0940", ".-..", "ED", "Devangari"));
			morseTable.add(new MorseEntry("\u0942", "...-", "EU", "Devangari"));
			morseTable.add(new MorseEntry("\u0947", "...-.", "EF", "Devangari"));
			morseTable.add(new MorseEntry("\u094b", ".---", "EO", "Devangari"));
			morseTable.add(new MorseEntry("\u0916", ".-.-", "EK", "Devangari"));
			morseTable.add(new MorseEntry("\u0918", ".--.", "EG", "Devangari"));
			morseTable.add(new MorseEntry("\u091b", ".-.-.", "EC", "Devangari"));
			morseTable.add(new MorseEntry("\u091d", "..---", "EJ", "Devangari"));
			morseTable.add(new MorseEntry("\u0920", "..-.-", "E\u00c4", "Devangari"));
			morseTable.add(new MorseEntry("\u0922", "...--", "E\u00dc", "Devangari"));
			morseTable.add(new MorseEntry("\u0925", "..--", "EW", "Devangari"));
			morseTable.add(new MorseEntry("\u0927", ".--..", "EZ", "Devangari"));
			morseTable.add(new MorseEntry("\u0902", ".-.", "EN", "Devangari"));
			morseTable.add(new MorseEntry("\u092b", "..--.", "EP", "Devangari"));
			morseTable.add(new MorseEntry("\u092d", ".-...", "EB", "Devangari"));
			morseTable.add(new MorseEntry("\u0923", ".--", "EM", "Devangari"));
			morseTable.add(new MorseEntry("\u0933", ".-.--", "EY", "Devangari"));
			morseTable.add(new MorseEntry("", "..-.", "ER", "Devangari"));
			morseTable.add(new MorseEntry("\u091e", "..-..", "EL", "Devangari"));
			morseTable.add(new MorseEntry("\u0919", "....-", "EV", "Devangari"));
			morseTable.add(new MorseEntry("\u0936", "....", "ES", "Devangari"));
			morseTable.add(new MorseEntry("\u0937", ".....", "EH", "Devangari"));
			morseTable.add(new MorseEntry("\u0946", ".---.", "E\u00d6", "Devangari"));
			morseTable.add(new MorseEntry("\u0924\u094d\u0930", ".--.-", "EQ", "Devangari"));
			morseTable.add(new MorseEntry("\u0936\u094d\u0930", ".-..-", "EX", "Devangari"));
			morseTable.add(new MorseEntry("\u092e\u0948\u0902", ".----", "EMM", "Devangari"));

			morseTable.add(new MorseEntry("\u0906", "...-", "IA", "Devangari"));
			morseTable.add(new MorseEntry("\u0908", "..-..", "ID", "Devangari"));
			morseTable.add(new MorseEntry("\u090a", "....-", "IU", "Devangari"));
			morseTable.add(new MorseEntry("\u0910", "....-.", "IF", "Devangari"));
			morseTable.add(new MorseEntry("\u0914", "..---", "IO", "Devangari"));
			morseTable.add(new MorseEntry("\u0916\u094d", "..-.-", "IK", "Devangari"));
			morseTable.add(new MorseEntry("\u0918\u094d", "..--.", "IG", "Devangari"));
			morseTable.add(new MorseEntry("\u091b\u094d", "..-.-.", "IC", "Devangari"));
			morseTable.add(new MorseEntry("\u091d\u094d", "...---", "IJ", "Devangari"));
			morseTable.add(new MorseEntry("\u0920\u094d", "...-.-", "I\u00c4", "Devangari"));
			morseTable.add(new MorseEntry("\u0922\u094d", "....--", "I\u00dc", "Devangari"));
			morseTable.add(new MorseEntry("\u0925\u094d", "...--", "IW", "Devangari"));
			morseTable.add(new MorseEntry("\u0927\u094d", "..--..", "IZ", "Devangari"));
			morseTable.add(new MorseEntry("\u0901", "..-.", "IN", "Devangari"));
			morseTable.add(new MorseEntry("\u092b\u094d", "...--.", "IP", "Devangari"));
			morseTable.add(new MorseEntry("\u092d\u094d", "..-...", "IB", "Devangari"));
			morseTable.add(new MorseEntry("\u0923\u094d", "..--", "IM", "Devangari"));
			morseTable.add(new MorseEntry("\u0933\u094d", "..-.--", "IY", "Devangari"));
			morseTable.add(new MorseEntry("\u0915\u094d\u0930", "...-.", "IR", "Devangari"));
			morseTable.add(new MorseEntry("\u091e\u094d", "...-..", "IL", "Devangari"));
			morseTable.add(new MorseEntry("\u0919\u094d", ".....-", "IV", "Devangari"));
			morseTable.add(new MorseEntry("\u0936\u094d", ".....", "IS", "Devangari"));
			morseTable.add(new MorseEntry("\u0937\u094d", "......", "IH", "Devangari"));
			morseTable.add(new MorseEntry("\u0924\u094d\u0930\u094d", "..--.-", "IQ", "Devangari"));
			morseTable.add(new MorseEntry("\u0936\u094d\u0930\u094d", "..-..-", "IX", "Devangari"));
			morseTable.add(new MorseEntry("\u0939\u0942\u0901", "..----", "IMM", "Devangari"));


			// Rows tagged Thai, where several symbols share one code (for example three rows for
			// "..."); only the first of each set can be decoded.
			morseTable.add(new MorseEntry("\u0e01", "--.", "G", "Thai"));
			morseTable.add(new MorseEntry("\u0e09", "----", "\u0160", "Thai"));
			morseTable.add(new MorseEntry("\u0e15", "-", "T", "Thai"));
			morseTable.add(new MorseEntry("\u0e0f", "-", "T", "Thai"));
			morseTable.add(new MorseEntry("\u0e1b", ".--.", "P", "Thai"));
			morseTable.add(new MorseEntry("\u0e21", "--", "M", "Thai"));

			morseTable.add(new MorseEntry("\u0e28", "...", "S", "Thai"));
			morseTable.add(new MorseEntry("\u0e29", "...", "S", "Thai"));
			morseTable.add(new MorseEntry("\u0e2a", "...", "S", "Thai"));

			morseTable.add(new MorseEntry("\u0e02", "-.-.", "C", "Thai"));
			morseTable.add(new MorseEntry("\u0e03", "-.-.", "C", "Thai"));
			morseTable.add(new MorseEntry("\u0e0a", "-..-", "X", "Thai"));
			morseTable.add(new MorseEntry("\u0e0c", "-..-", "X", "Thai"));
			morseTable.add(new MorseEntry("\u0e16", "-.-..", "\u00c7", "Thai"));
			morseTable.add(new MorseEntry("\u0e10", "-.-..", "\u00c7", "Thai"));
			morseTable.add(new MorseEntry("\u0e1c", "--.-", "Q", "Thai"));
			morseTable.add(new MorseEntry("\u0e22", "-.--", "Y", "Thai"));

			morseTable.add(new MorseEntry("\u0e2b", "....", "H", "Thai"));
			morseTable.add(new MorseEntry("\u0e04", "-.-", "K", "Thai"));
			morseTable.add(new MorseEntry("\u0e05", "-.-", "K", "Thai"));
			morseTable.add(new MorseEntry("\u0e06", "-.-", "K", "Thai"));

			morseTable.add(new MorseEntry("\u0e0b", "--..", "Z", "Thai"));

			morseTable.add(new MorseEntry("\u0e17", "-..--", "X", "Thai"));
			morseTable.add(new MorseEntry("\u0e18", "-..--", "X", "Thai"));
			morseTable.add(new MorseEntry("\u0e11", "-..--", "X", "Thai"));
			morseTable.add(new MorseEntry("\u0e12", "-..--", "X", "Thai"));

			morseTable.add(new MorseEntry("\u0e1d", "-.-.-", "C", "Thai"));

			morseTable.add(new MorseEntry("\u0e23", ".-.", "R", "Thai"));

			morseTable.add(new MorseEntry("\u0e2d", "-...-", "B", "Thai"));

			morseTable.add(new MorseEntry("\u0e07", "-.--.", "C", "Thai"));

			morseTable.add(new MorseEntry("\u0e0d", ".---", "J", "Thai"));

			morseTable.add(new MorseEntry("\u0e19", "-.", "N", "Thai"));
			morseTable.add(new MorseEntry("\u0e13", "-.", "N", "Thai"));

			morseTable.add(new MorseEntry("\u0e1e", ".--..", "\u00de", "Thai"));
			morseTable.add(new MorseEntry("\u0e20", ".--..", "\u00de", "Thai"));

			morseTable.add(new MorseEntry("\u0e25", ".-..", "L", "Thai"));
			morseTable.add(new MorseEntry("\u0e2c", ".-..", "L", "Thai"));

			morseTable.add(new MorseEntry("\u0e2e", "--.--", "\u00d1", "Thai"));

			morseTable.add(new MorseEntry("\u0e08", "-..-.", "B", "Thai"));

			morseTable.add(new MorseEntry("\u0e14", "-..", "D", "Thai"));
			morseTable.add(new MorseEntry("\u0e0e", "-..", "D", "Thai"));

			morseTable.add(new MorseEntry("\u0e1a", "-...", "B", "Thai"));

			morseTable.add(new MorseEntry("\u0e1f", "..-.", "F", "Thai"));

			morseTable.add(new MorseEntry("\u0e27", ".--", "W", "Thai"));
			morseTable.add(new MorseEntry("\u0e24", ".-.--", "\u00c6", "Thai"));
			morseTable.add(new MorseEntry("\u0e24", ".-.--", "\u00c6", "Thai"));
			morseTable.add(new MorseEntry("\u0e45", ".-.--", "\u00c6", "Thai"));
			morseTable.add(new MorseEntry("\u0e30", ".-...", "\u0118", "Thai"));
			morseTable.add(new MorseEntry("\u0e2d\u0e37", "..--", "\u016c", "Thai"));

			morseTable.add(new MorseEntry("\u0e32", ".-", "A", "Thai"));
			morseTable.add(new MorseEntry("\u0e2d\u0e38", "..-.-", "F", "Thai"));
			morseTable.add(new MorseEntry("\u0e2d\u0e34", "..-..", "\u0118", "Thai"));
			morseTable.add(new MorseEntry("\u0e2d\u0e39", "---.", "\u00d8", "Thai"));
			morseTable.add(new MorseEntry("\u0e2d\u0e35", "..", "I", "Thai"));

			morseTable.add(new MorseEntry("\u0e40", ".", "E", "Thai"));

			morseTable.add(new MorseEntry("\u0e2d\u0e36", "..--.", "\u00d0", "Thai"));

			morseTable.add(new MorseEntry("\u0e41", ".-.-", "\u00c4", "Thai"));
			morseTable.add(new MorseEntry("\u0e44", ".-..-", "\u00c8", "Thai"));
			morseTable.add(new MorseEntry("\u0e42", "---", "O", "Thai"));
			morseTable.add(new MorseEntry("\u0e2d\u0e33", "...-.", "\u015c", "Thai"));
			morseTable.add(new MorseEntry("\u0e43", ".-..-", "\u0141", "Thai"));

			// Numbers are accepted under every selected alphabet, after any earlier row of that
			// alphabet with the same code.
			morseTable.add(new MorseEntry("0", "-----", "", "Numbers"));
			morseTable.add(new MorseEntry("1", ".----", "", "Numbers"));
			morseTable.add(new MorseEntry("2", "..---", "", "Numbers"));
			morseTable.add(new MorseEntry("3", "...--", "", "Numbers"));
			morseTable.add(new MorseEntry("4", "....-", "", "Numbers"));
			morseTable.add(new MorseEntry("5", ".....", "", "Numbers"));
			morseTable.add(new MorseEntry("6", "-....", "", "Numbers"));
			morseTable.add(new MorseEntry("7", "--...", "", "Numbers"));
			morseTable.add(new MorseEntry("8", "---..", "", "Numbers"));
			morseTable.add(new MorseEntry("9", "----.", "", "Numbers"));

			// Punctuation is accepted under every selected alphabet; with Latin, codes such as
			// ".-.-.-" find no Latin row and decode here.
			morseTable.add(new MorseEntry(".", ".-.-.-", "", "Punctuation"));
			morseTable.add(new MorseEntry(",", "--..--", "", "Punctuation"));
			morseTable.add(new MorseEntry("?", "..--..", "", "Punctuation"));
			morseTable.add(new MorseEntry("'", ".----.", "", "Punctuation"));
			morseTable.add(new MorseEntry("!", "-.-.--", "", "Punctuation"));
			morseTable.add(new MorseEntry("/", "-..-.", "", "Punctuation"));
			morseTable.add(new MorseEntry("(", "-.--.", "", "Punctuation"));
			morseTable.add(new MorseEntry(")", "-.--.-", "", "Punctuation"));
			morseTable.add(new MorseEntry("&", ".-...", "", "Punctuation"));
			morseTable.add(new MorseEntry(":", "---...", "", "Punctuation"));
			morseTable.add(new MorseEntry(";", "-.-.-.", "", "Punctuation"));
			morseTable.add(new MorseEntry("=", "-...-", "", "Punctuation"));
			morseTable.add(new MorseEntry("+", ".-.-.", "", "Punctuation"));
			morseTable.add(new MorseEntry("-", "-....-", "", "Punctuation"));
			morseTable.add(new MorseEntry("_", "..--.-", "", "Punctuation"));
			morseTable.add(new MorseEntry("\"", ".-..-.", "", "Punctuation"));
			morseTable.add(new MorseEntry("$", "...-..-", "", "Punctuation"));
			morseTable.add(new MorseEntry("@", ".--.-.", "", "Punctuation"));


			// Accepted only when Latin is selected; ".-.-" then returns the first NonLatin row
			// with that code.
			morseTable.add(new MorseEntry("\u00c0", ".--.-", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u00c4", ".-.-", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u00c5", ".--.-", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u0104", ".-.-", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u00c6", ".-.-", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u0106", "-.-..", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u0108", "-.-..", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u00c7", "-.-..", "", "NonLatin"));
			morseTable.add(new MorseEntry("CH", "----", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u0110", "..-..", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u00d0", "..--.", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u00c9", "..-..", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u00c8", ".-..-", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u0118", "..-..", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u011c", "--.-.", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u0124", "----", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u0134", ".---.", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u0141", ".-..-", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u0143", "--.--", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u00d1", "--.--", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u00d3", "---.", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u00d6", "---.", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u00d8", "---.", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u015a", "...-...", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u015c", "...-.", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u0160", "----", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u00de", ".--..", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u00dc", "..--", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u016c", "..--", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u0179", "--..-.", "", "NonLatin"));
			morseTable.add(new MorseEntry("\u017b", "--..-", "", "NonLatin"));

		} catch (Exception ex)
		{

		}
	}

	static String selectedAlphabet="Latin";

	static boolean keyDownFlag;
	/**
	 * Read by the splash keep-on-screen condition; cleared by the delayed runnable in onCreate.
	 */
	boolean splashShowing=true;

	/**
	 * Set to 1 on press and 0 on release; -1 until the first key event.
	 */
	static int keyState=-1;
	static String inputSource = "morse";
	static String inputMode = "key";
	static boolean keyHeld;
	static boolean keyLatchedDefault;



	private static MainActivity instance = null;

	static int gradientRadius = 200;

	NotificationCompat.Builder notificationBuilder =null;
	NotificationManagerCompat notificationManager;
	static String inputSourceType = "key"; // eq. key, buttons

	static boolean playerActive;
	static PlayerJNI player;
	static HashMap<String, Integer> assetCache;


	GradientDrawable keyBackground = null;
	GradientDrawable modeBackground = null;
	GradientDrawable buttonNormalBackground = null;
	GradientDrawable buttonPressedBackground = null;

	/**
	 * When true, updateBackground uses the key colours whatever inputMode is.
	 */
	boolean keyLatched = false;
	/**
	 * Set only by the duplicate-launch check, so onDestroy knows not to touch the player or exit
	 * the process.
	 */
	boolean finishedAtStart = false;

	static int radiusDp = 80; // screen gradient radius in dp

	static float density = 2.0f;
	LinearLayout mainLayout = null;

	/**
	 * Passed to the player's play and stop calls; -1 until something assigns a loaded sound.
	 */
	int playerSoundId = -1;

	/**
	 * Recent press and inner-gap durations in ms, oldest first; seeded in onCreate and capped at
	 * maxRecentDurations entries by the key handlers.
	 */
	static Vector<Integer> recentDurations;
	int maxRecentDurations = 16;
	static int dotMs=100;
	static boolean useDetectedSpeed = true;
	static int manualSpeed=60;
	static String[] pairedDeviceNames = new String[0];
	/**
	 * Upper bound of the speed search and the clamp applied to its result.
	 */
	int maxSpeedDots = 250;
	/**
	 * Wall-clock times in ms of the last press and release; 0 means none since Clear, which makes
	 * the key handlers skip the gap or press measurement.
	 */
	long lastKeyDownTime = 0; // for key
	long lastKeyUpTime = 0; // for key
	long lastPressMs = 0;  //for key
	long lastGapMs = 0;    //for key
	long lastTimeStamp2 = 0;
	long lastEventTime2 = 0;
	String lastSymbol = "";
	/**
	 * dotLength minus speedAdjust, recomputed in onCreate and updateSpeedDisplay.
	 */
	int adjustedDotMs = 100;
	BluetoothController btService = null;


	static final long[] pulsePattern = new long[]{0, 250, 250, 250};
	/**
	 * Vibration patterns as {delay, on} in ms; below API 26 the dash and dot notifications
	 * overwrite the on time from dotLength, while the channels take these values once when
	 * created.
	 */
	static long[] dashPattern = {0, 200 * 3};
	static long[] dotPattern = {0, 200};

	/**
	 * Holds the pending one-second decode; WriteSpace and WriteSpaceWord clear it so a decode
	 * already done is not repeated.
	 */
	Handler gapHandler=null;




	Thread flashOnThread = null;

	Thread soundStartThread = null;



	/**
	 * All Morse written so far in display symbols; decodeAndShow decodes it whole and may cut its
	 * oldest part once the decoded view overflows.
	 */
	String typedMorse = ""; //text received from events
	String decodedText = ""; //final text decoded

	static boolean enabledFlag=true;
	static boolean defaultOn=true;
	static String appName="Morse Code Engineer Lite";

	static boolean vibrateEnabled=true;
	static boolean screenEnabled=true;

	static boolean vibrateAllowed=true;

	/**
	 * Shared by sendEventDown and sendEventUp to send the speed every tenth event.
	 */
	int eventCounter=0;

	/**
	 * Dot length in ms used for timing when detected speed is off and for the pre-API 26
	 * notification patterns; derived as 6000 / speed.
	 */
	static int dotLength=100;

	static int currentSpeed=60;

	static boolean firstStart=true;

	String torchCameraId=null;
	CameraManager cameraManager;
	static boolean flashEnabled;

	/**
	 * Display symbols written into typedMorse; lookupCharacter maps them back to "." and "-", and
	 * decodeAndShow splits on the space symbol and looks for the separator, so changing any of
	 * them changes how stored Morse is parsed.
	 */
	static String dotSymbol="\u00b7";
	static String dashSymbol="\u2013";
	static String spaceSymbol=" ";
	static String wordSeparator="/";

	static String keyColorHex = "FFFF4D";
	static String micColorHex = "FFFF4D";
	static String camColorHex = "FFFF4D";


	static boolean longPressSettings;


	static Vibrator vibrator;
	/**
	 * Lets anonymous listeners refer to the activity, where this would mean the listener.
	 */
	final MainActivity self = this;

	static String selectedBluetoothDevice= "Pair device";
	static boolean bluetoothServerEnabled;
	static boolean bluetoothClientEnabled;
	static boolean bluetoothSpecialMode;
	static boolean bluetoothServerWasOn;
	static boolean bluetoothClientWasOn;
	static String lastBluetoothDevice="";
	static boolean bluetoothServerStarted;
	static boolean notificationsEnabled;
	static int notificationMethod=1;
	static int bluetoothId=1;

	int speedSampleCount = 0;
	int permissionRequestCode = 0;

	static boolean screenRound;
	static boolean notSquareScreen;

	/**
	 * Channel ids: the dash and dot ids serve method 2 and the default id method 1; posting uses
	 * the same ids so notifications land on the channels built in showNotificationChannels.
	 */
	String dashChannelId="DASH";
	String dotChannelId="DOT";
	String statusChannelId="TIME";
	String defaultChannelId ="-";
	String reserveChannelId="x";
	static String wifiServerIp="192.168.0.1";
	static int wifiServerPort=5001;
	static boolean wifiRetranslate=true;
	static boolean wifiServerAlt=true;
	static boolean wifiServerOther=true;
	static int morseTextSize=14;
	static int inputTextSize=14;
	static float letterSpacing=0.01f;
	static String username="";

	static boolean flashSuppressed;
	static boolean hideErrorDetails;
	static boolean promptHelpAlways;
	static boolean pendingUpdate;
	static String connectionState="";
	static boolean reconnectAllowed=true;

	NotificationChannel dashChannel;
	NotificationChannel dotChannel;
	static boolean isRoundScreen;
	NotificationChannel speedChannel;

	static boolean wifiServerEnabled;
	static boolean wifiClientEnabled;

	static boolean soundEnabled=true;

	/**
	 * {0, 5000}: no delay, then up to five seconds of vibration for the method 1 status
	 * notification.
	 */
	long[] speedpattern={0,5000};
	/**
	 * Distinct ids so dash, dot and status notifications can each be posted and replaced
	 * separately.
	 */
	static int dashNotificationId=1;
	static int dotNotificationId=2;
	static int statusNotificationId=3;
	static int reserveNotificationId=4;
	static int spareNotificationId=5;

	static int soundVolume=100;

	public String lastLocalIp = "-";
	/**
	 * Length of typedMorse at the first overflow; decodeAndShow trims only once typedMorse exceeds
	 * it by more than 100 characters.
	 */
	static int textLengthBase=1000;
	static WifiConnection wifiLink;
	/**
	 * Registered by registerConnectivityReceiver and unregistered by stopWifi; a single instance
	 * so the same object can be removed again.
	 */
	private final BroadcastReceiver connectivityReceiver = new IpChangeReceiver();

	/**
	 * Role used when the link was created; stopWifi reads it to choose between stopping a server
	 * and disconnecting a client.
	 */
	boolean wifiIsServer=false;

	boolean wifiActive=false;

	/**
	 * False until decodeAndShow first sees an overflow; Clear sets it back so a new base length is
	 * recorded.
	 */
	static boolean displayStarted;
}
