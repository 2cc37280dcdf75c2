package co.lorbemex.example;

import android.app.Activity;
import android.os.Bundle;
import co.lorbemex.android.Ujet;
import co.lorbemex.android.UjetStartOptions;

/** The example host app's one screen: it opens the SDK. */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ujet.start(new UjetStartOptions.Builder().build());
    }
}
