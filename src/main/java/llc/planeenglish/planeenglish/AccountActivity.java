/*
 * Hosts three tabs (account, licences, institutions) above one fragment container. Selecting a tab
 * builds a new fragment for its position and swaps it into the container, replacing whatever was
 * there. The listener is attached only after the tabs are added, so it does not fire for the tab
 * selected at start. That is why onCreate fills the container itself with showTab(0).
 */
package llc.planeenglish.planeenglish;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import app.fragments.AccountFragment;
import app.fragments.InstitutionSettingsFragment;
import app.fragments.LicenseSettingsFragment;

/**
 * The account screen: the profile and account settings, the licences held and the institutions
 * joined, one tab each, shown in one container.
 */
public class AccountActivity extends AppCompatActivity {

    private TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        ImageView backButton = findViewById(R.id.account_toolbar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        tabs = findViewById(R.id.account_tabs);
        tabs.addTab(tabs.newTab().setText("Account"));
        tabs.addTab(tabs.newTab().setText("Licenses"));
        tabs.addTab(tabs.newTab().setText("Institutions"));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Nothing else fills the container for the first tab, because the selection listener was
        // attached after that tab was already selected.
        showTab(0);
    }

    /**
     * The fragments take their context through the constructor, so each tab gets a new one.
     */
    private void showTab(int position) {
        Fragment fragment;
        // Positions follow the order the tabs were added: 1 is licences and 2 is institutions. Any
        // other value, including 0, gets the account fragment.
        if (position == 1) {
            fragment = new LicenseSettingsFragment(this);
        } else if (position == 2) {
            fragment = new InstitutionSettingsFragment(this);
        } else {
            fragment = new AccountFragment(this, this);
        }
        // replace removes the previous tab's fragment, so only one tab's fragment lives in the
        // container at a time. Reselecting the current tab rebuilds nothing, because
        // onTabReselected is empty.
        getSupportFragmentManager().beginTransaction().replace(R.id.account_container, fragment).commit();
    }
}
