/*
 * Sets up the app's screens on a 960 by 640 virtual canvas and connects them through one shared
 * screen switcher. Each screen's navigation listener prepares the next screen and then switches to
 * it by index. The bubble and maze games share one result popup, and mPrevScreen records which
 * game opened it. The music setting is read from private preferences at creation and written back
 * at stop, together with Preferences data.
 */
package com.brarezo.writealphabet;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.brarezo.library.MyFirstActivity;
import com.brarezo.library.NavigationListener;
import com.brarezo.library.Screen;
import com.brarezo.library.ScreenAbstract;
import com.brarezo.library.ScreenSwitcher;

public class WriteAlphabetActivity extends MyFirstActivity
{
	private static final String MUSIC_KEY = "Music";

	/**
	 * These indices must match the order of the array built in onCreate; the popup, last in that
	 * array, has no index constant.
	 */
	private static final int INTRO_IDX = 0;
	private static final int MENU_IDX = 1;
	private static final int SELECT_IDX = 2;
	private static final int GAME_IDX = 3;
	private static final int GAME2_IDX = 4;
	private static final int GAME3_IDX = 5;

	private MenuScreen mMenu;
	private LetterSelectScreen mSelect;
	private WriteScreen mGame;
	private BubbleGameScreen mGame2;
	private MazeGameScreen mGame3;
	private GamePopup mPopup;
	/**
	 * Set by the two game listeners just before a popup is shown, then read by the popup listener
	 * to decide where to go.
	 */
	private int mPrevScreen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Initialize virtual screen
		ScreenSwitcher.VHEIGHT = 640;
		ScreenSwitcher.VWIDTH = 960;
		
		mMarket = Market.Android;

		if (mMarket != Market.Android) {
			mProductID = "writealphabet_lvlunlock";
		}

		super.onCreate(savedInstanceState, R.layout.main, true);

		// App initialization
		mSwitcher.setTransitionDuration(2000);

		mSwitcher.mIntroMusicRes = R.raw.ecrire_alphabet;
		// Defaults to true when nothing has been saved yet, so music is on at first launch.
		mSwitcher.mIntroMusic = getPreferences(MODE_PRIVATE).getBoolean(MUSIC_KEY, true);
		mSwitcher.mIntroMusicLoop = true;
		
		ScreenAbstract[] screens = new ScreenAbstract[] {
			new IntroScreen(mSwitcher),
			mMenu = new MenuScreen(mSwitcher),
			mSelect = new LetterSelectScreen(mSwitcher),
			mGame = new WriteScreen(mSwitcher),
			mGame2 = new BubbleGameScreen(mSwitcher),
			mGame3 = new MazeGameScreen(mSwitcher),
			mPopup = new GamePopup(mSwitcher)
		};

		// The menu's sound toggle starts from the saved value, and onStop saves mMenu.getSound(),
		// so changes made in the menu persist.
		mMenu.setSound(mSwitcher.mIntroMusic);
		
		mSwitcher.mScreens = screens;
		mGame2.setPopup(mPopup);
		mGame3.setPopup(mPopup);

		// Initialize screens
		screens[INTRO_IDX].setListener(new NavigationListener() {
			public void onButtonPressed(int id) {
				// Passes the switcher's transition duration (2000 set above) so the menu intro
				// lasts as long as the switch; back from selection passes 0 instead.
				mMenu.intro(mSwitcher.getTransitionDuration());
				mSwitcher.switchScreen(MENU_IDX);
			}

			public boolean onBack() {
				return true;
			}
		});

		mMenu.setListener(new NavigationListener() {
			public void onButtonPressed(int id) {
				// -2: unlock request, -1: more games, 0..2: menu entries
				switch (id) {
				case -2:
					unlock();
					break;
				case -1:
					showMoreGames();
					break;
				case 0:
					mSelect.intro();
					mSwitcher.switchScreen(SELECT_IDX);
					break;
				case 1:
					mGame2.startGame();
					mSwitcher.switchScreen(GAME2_IDX);
					break;
				case 2:
					mGame3.initScore();
					mGame3.startGame(mSwitcher.getTransitionDuration());
					mSwitcher.switchScreen(GAME3_IDX);
					break;
				}
			}

			public boolean onBack() {
				return true;
			}
		});

		mSelect.setListener(new NavigationListener() {
			public void onButtonPressed(int id) {
				// -2 is the unlock request
				if (id == -2) {
					unlock();
				} else {
					// The chosen level id is paired with the case currently picked on the
					// selection screen.
					mGame.setLevel(id, mSelect.getCase());
					mSwitcher.switchScreen(GAME_IDX);
				}
			}

			public boolean onBack() {
				// Return to the menu
				mMenu.intro(0);
				mSwitcher.switchScreen(MENU_IDX);

				// Unlike the intro and menu listeners, which return true, this returns false after
				// navigating itself.
				return false;
			}
		});

		mGame.setListener(new NavigationListener() {
			public void onButtonPressed(int id) {
				// Do nothing -- keep playing
			}

			public boolean onBack() {
				mSwitcher.switchScreen(SELECT_IDX);
				return false;
			}
		});

		mGame2.setListener(new NavigationListener() {
			public void onButtonPressed(int id) {
				mPrevScreen = GAME2_IDX;
				// A negative id reports a loss; zero or positive reports a win.
				if (id < 0)
					mPopup.lost();
				else
					mPopup.won();
				mGame2.showPopup();
			}

			public boolean onBack() {
				mSwitcher.switchScreen(MENU_IDX);
				return false;
			}
		});

		mGame3.setListener(new NavigationListener() {
			public void onButtonPressed(int id) {
				mPrevScreen = GAME3_IDX;
				if (id < 0)
					mPopup.lost();
				else
					mPopup.won();
				mGame3.showPopup();
			}

			public boolean onBack() {
				mSwitcher.switchScreen(MENU_IDX);
				return false;
			}
		});

		mPopup.setListener(new NavigationListener() {
			
			@Override
			public void onButtonPressed(int id) {
				// After the maze game, the popup is only hidden and play stays on the maze screen;
				// after the bubble game, control returns to the menu.
				if (mPrevScreen == GAME3_IDX) {
					mPopup.hide();
				}
				else {
					mSwitcher.switchScreen(MENU_IDX);
				}
				
			}
			
			@Override
			public boolean onBack() {
				// Restarts the maze game with no delay, without checking mPrevScreen.
				mGame3.hidePopup();
				mGame3.startGame(0);
				return false;
			}
		});

	}
	
	/**
	 * Pushes the unlock state to both screens that show locked content, then reruns the intro of
	 * whichever one is on screen so it redraws.
	 */
	protected void onContentUnlocked(boolean purchased) {
		mMenu.setUnlocked(purchased);
		mSelect.setUnlocked(purchased);

		// Update menu as needed
		Screen current = mSwitcher.getCurrentScreen();
		if (current == mMenu) {
			mMenu.intro(0);
		}
		else if (current == mSelect) {
			mSelect.intro();
		}
	}

	protected void onStart() {
		super.onStart();
		
		// Restore settings
		Preferences.loadData(getPreferences(MODE_PRIVATE));
	}

	protected void onPause() {
		super.onPause();
		// The maze game is paused and resumed in step with the activity lifecycle.
		mGame3.pause();
	}
	
	protected void onResume() {
		super.onResume();
		mGame3.resume();
	}

	protected void onStop() {
		// Save settings
		SharedPreferences.Editor e = getPreferences(MODE_PRIVATE).edit();
		// Settings are written and committed before super.onStop runs.
		e.putBoolean(MUSIC_KEY, mMenu.getSound());
		Preferences.saveData(e);
		e.commit();
		
		super.onStop();
	}

	
}
