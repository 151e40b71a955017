package com.prirovio.pandorabase;

import android.app.Activity;

/**
 * The game's main screen, which a tapped notification opens.
 */
public class PandoraMainActivity extends Activity {
}
