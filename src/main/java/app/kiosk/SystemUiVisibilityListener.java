package app.kiosk;

import android.view.View;

import br.com.cynevik.cynevik_flutter.MainActivity;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final MainActivity activity;

    public SystemUiVisibilityListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    // Hides the system bars again once the navigation bar has become visible in kiosk mode.
    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        MainActivity mainActivity = this.activity;
        // A clear SYSTEM_UI_FLAG_HIDE_NAVIGATION bit means the navigation bar is showing.
        if (mainActivity.getKioskActive()) {
            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                mainActivity.hideSystemUi();
            }
        }
    }
}
