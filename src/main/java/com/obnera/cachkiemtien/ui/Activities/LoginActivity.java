/*
 * Saves the typed id and the logged-in flag, then closes so that the screen that opened it
 * resumes.
 */
package com.obnera.cachkiemtien.ui.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obnera.cachkiemtien.R;
import com.obnera.cachkiemtien.prefs.PreferenceStore;

/**
 * Stand-in for the sign-in service, which this app does not rebuild: it stores the user id typed
 * in as the logged-in user and goes back. An empty field stores nothing.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final EditText userIdText = findViewById(R.id.edit_text_user_id);
        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userId = userIdText.getText().toString();
                if (userId.isEmpty()) {
                    // Leaves the activity open and both keys unchanged.
                    return;
                }
                // Built on the application context, so it uses the same file that every other
                // PreferenceStore reads.
                PreferenceStore store = new PreferenceStore(getApplicationContext());
                store.set("ID_USER", userId);
                store.set("LOGGED", "TRUE");
                // Returning to MainActivity runs its onResume, which has the follow tab re-read
                // these keys when a login was pending.
                finish();
            }
        });
    }
}
