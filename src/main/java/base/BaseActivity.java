package base;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.spacemushrooms.stickery.R;

import app.purchase.BillingManager;
import app.purchase.ViewUtils;

import io.realm.Realm;

/**
 * Base of every activity: a Realm and the app's preferences, open for the activity's life.
 */
public class BaseActivity extends AppCompatActivity {

    public Realm realm;
    protected SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();
        // The same file ViewUtils reads its preferences from.
        preferences = getSharedPreferences("StickeryAndroid", MODE_PRIVATE);
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    /**
     * Hides the status bar for a full screen, or shows it.
     */
    protected void setupScreen(boolean fullScreen) {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Asks the store for the user's purchases again and, when showResult is set, tells whether Pro
     * is active.
     */
    protected void restorePurchases(boolean showResult) {
        BillingManager.Companion.getInstance().refreshPurchased();
        if (!showResult) return;
        // The store answers on the main thread, so the outcome is read after those answers.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this,
                ViewUtils.isPremium() ? R.string.data_pro_active : R.string.data_pro_not_active,
                Toast.LENGTH_LONG).show());
    }
}
