/*
 * Shows the tutorial layout, set before the base activity's onCreate runs.
 */
package fr.velsara.mywonderland;

import android.os.Bundle;

public class TutoActivity extends BaseActivity {

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tuto);

        super.onCreate(savedInstanceState);
    }
}
