/* Stand-in for androidx.appcompat's AppCompatActivity: the app's screens need only the framework Activity. */
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {}
