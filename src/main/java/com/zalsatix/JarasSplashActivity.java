/*
 * Uses the base splash screen as it is and adds nothing.
 */
package com.zalsatix;

import com.zalsatix.eventbrowser.splash.SplashActivity;

public class JarasSplashActivity extends SplashActivity {


}
