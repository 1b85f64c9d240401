/*
 * Shows an about screen: the app name, one empty line, then the welcome message, all in a single
 * text view, with a back arrow that closes the screen.
 */
package llc.planeenglish.planeenglish;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plain text about the app, opened from the account screen.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ImageView backButton = findViewById(R.id.about_toolbar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView aboutText = findViewById(R.id.about_text);
        // Both strings come from resources and are joined with two line breaks, which leaves
        // exactly one blank line between the name and the message.
        aboutText.setText(getString(R.string.app_name) + "\n\n" + getString(R.string.welcome_message));
    }
}
