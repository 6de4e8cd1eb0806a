/*
 * Edits the home page address: the field is filled from the stored value, or from the default when
 * none is stored. Save writes the trimmed text back, shows a toast and closes the screen.
 */
package com.lorvidor.webnavigationbrowser;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvidor.webnavigationbrowser.util.PrefUtil;
import com.sagacity.browser.R;
import com.umeng.analytics.MobclickAgent;

/** Shows and saves the home page address, PrefUtil "GeneralHomePage". */
public class HomeSetActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homesetactivity);
        PrefUtil.applyPreferences(this);
        final EditText urlText = findViewById(R.id.HomeSet_Url);
        // The same default as BookmarksListActivity's fallback.
        urlText.setText(PrefUtil.getString("GeneralHomePage", "http://home.example/browser/go/"));
        findViewById(R.id.HomeSet_Save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is stored as typed, without any address check. An empty field stores an
                // empty string, which the stored-value lookup then returns in place of the
                // default.
                PrefUtil.putString("GeneralHomePage", urlText.getText().toString().trim());
                Toast.makeText(HomeSetActivity.this, "主页已保存", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
