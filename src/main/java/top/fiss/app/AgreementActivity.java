/*
 * Shows the static agreement layout and closes the screen when its back view is tapped.
 */
package top.fiss.app;

import android.os.Bundle;

public class AgreementActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        findViewById(R.id.agreement_back).setOnClickListener(v -> finish());
    }
}
