/*
 * Shows a loading dialog and calls GnIn's showOneU with CAP_MAX as soon as the screen opens, and
 * again each time the show button is pressed. The dialog is kept in a field so the button can show
 * it again and so onPause and onDestroy can dismiss it while it is still up.
 */
package com.miveto.voicelove.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.widget.LoadingProgress;
import com.calsatix.strings.GnIn;

public class CpAdActivity extends BaseActivity {

    private LoadingProgress loading;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cp_ad);

        // Created once here and reused by the show button handler rather than built on each click.
        loading = new LoadingProgress(context,"");
        loading.show();

        GnIn.getInstance().showOneU(context,GnIn.CAP_MAX);

        initComponent();

        bindEvent();
    }

    private void initComponent(){
        ((TextView) findViewById(R.id.tvTopTitle)).setText("游戏推荐");
    }

    private void bindEvent() {

        findViewById(R.id.ivTopLeftImg).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_show).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (loading != null){
                    loading.show();
                }

                GnIn.getInstance().showOneU(context,GnIn.CAP_MAX);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed on pause so the dialog does not stay on screen once the activity leaves the
        // foreground.
        if(loading != null && loading.isShowing()){
            loading.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(loading != null && loading.isShowing()){
            loading.dismiss();
        }
    }

}
