package unnamed;

import android.util.Log;

public class SimpleListener implements TextRequest.ErrorListener {
    private final int role;

    public SimpleListener(int role) {
        this.role = role;
    }

    @Override
    public void onErrorResponse(Exception error) {
        Log.w("SimpleListener", "app update check failed (role " + role + ")", error);
    }

    public void onStart() {
        Log.d("SimpleListener", "download started (role " + role + ")");
    }
}
