/*
 * Activity shown as a prompt with two buttons. Cancel just closes it. Install opens
 * GameDetailActivity for a fixed game id with auto-install requested, then closes the prompt.
 * Install takes initial focus.
 */
package com.xiaomi.mibox.gamecenter.ui.mapping;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.xiaomi.mibox.gamecenter.R;
import com.xiaomi.mibox.gamecenter.ui.QBaseActivity;
import com.xiaomi.mibox.gamecenter.ui.gamedetail.GameDetailActivity;

public class NoMappingHandlerDialog extends QBaseActivity {
    @Override
    protected String getPageName() {
        return "NoMappingHandlerHint";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_mapping_handler_dialog_layout);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoMappingHandlerDialog.this.finish();
            }
        });
        Button installButton = (Button) findViewById(R.id.install);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen is started before finish, so it opens on top of the task that
                // held this prompt.
                NoMappingHandlerDialog.this.openGameDetail();
                NoMappingHandlerDialog.this.finish();
            }
        });
        // Focusing install makes it the button a confirm key press acts on when the prompt opens.
        installButton.requestFocus();
    }

    private void openGameDetail() {
        Intent intent = new Intent(this, GameDetailActivity.class);
        // The game id is a fixed string constant; the autoinstall extra asks the detail screen to
        // start installing.
        intent.putExtra("gameId", "595105");
        intent.putExtra("autoinstall", true);
        startActivity(intent);
    }
}
