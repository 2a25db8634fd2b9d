/*
 * Shows the voice message playback layout and nothing more; the screen holds no state or logic of
 * its own.
 */
package dordeza.sts.com.dordeza;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DordezaPlayVoicemesageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dordeza_play_voicemesage);
    }

}
