/*
 * Runs the main screen: a bottom navigation bar above one fragment container that shows the units,
 * achievements, flight and topics screens. onCreate binds the views and works out the toolbar
 * message and the subscriptionActive flag from the user and licences. It then calls setupMenu to
 * build tabs from the content groups, handleDeepLink to act on a deepLink extra, and records
 * subscription preferences. Tab taps, deep links, back presses and leg selection all swap
 * fragments into the same container and share flightTitle, selectedTab, menuItems and the toolbar
 * icons. onResume may rebuild the menu or offer subscriptions; onDestroy wipes saved VFR and IFR
 * flight setups.
 */
package llc.planeenglish.planeenglish;

import static app.generator.SpeechState.resourcePaths;
import static app.generator.SpokenText.upperCase;

import app.model.Airport;
import app.model.DownloadState;
import app.model.SearchFilter;
import app.model.Station;
import app.model.User;

import app.licensing.License;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import llc.planeenglish.planeenglish.Adapters.UnitGridAdapter;
import llc.planeenglish.planeenglish.Data.FileObjectStore;
import llc.planeenglish.planeenglish.Data.TextFileReader;

import app.fragments.AchievementsFragment;
import app.fragments.AiChatFragment;
import app.fragments.FlyModeFragment;
import app.fragments.FlyScenarioListFragment;
import app.fragments.TopicsFragment;
import app.fragments.UnitsFragment;

/**
 * Registers itself as the bottom bar's listener and as the callback target for the scenario list,
 * unit grid and units fragment, so those components drive fragment swaps through the methods
 * below.
 */
public class MainActivityDashboard extends AppCompatActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener, FlyScenarioListFragment.OnDataPassListener,
                   UnitGridAdapter.UnitActionListener, UnitsFragment.UnitsListener {
    /**
     * The bottom bar's menu, taken in onCreate; setupMenu clears and refills it, so it must be set
     * before setupMenu runs or the menu build throws and setupMenu returns false.
     */
    private Menu menu;
    private BottomNavigationView bottomNav;
    private FrameLayout mainContainer;
    private TextView toolbarTitle, toolbarMessage;
    private ImageView institutionIcon, accountIcon, settingIcon, backIcon;
    private Button signInButton;
    private AppBarLayout appBar;
    private Resources resources;
    private TextFileReader database;
    private SharedPreferences prefs;
    private final String tag = "MainActivityDashboard";
    private final int maxItems = 60;
    /**
     * Item id of the last tab chosen (0 Home, 1 Achievements, 2 flight, 3 Q&AI, as assigned in
     * setupMenu); onBackPressed selects it again.
     */
    private int selectedTab = 0;
    /**
     * Every content group collected by setupMenu, in key-set order, handed to each new
     * UnitsFragment; onResume treats an empty list as a menu that still needs building.
     */
    private ArrayList menuItems = new ArrayList<>();
    /**
     * Username of the group whose role is fly; it is both the flight tab's title and the text
     * onNavigationItemSelected compares tab titles against. Empty means no flight tab.
     */
    private String flightTitle = "";
    public boolean headerEnabled = true;
    /**
     * Starts true; onCreate overwrites it so that it ends true exactly when the toolbar message is
     * non-empty, and that value is passed to every UnitsFragment.
     */
    private boolean subscriptionActive = true;

    /**
     * Replaced by each Home tap or deep link that shows units; the unit click callbacks always act
     * on the most recent one.
     */
    UnitsFragment homeFragment;
    FlyModeFragment flightFragment;
    AchievementsFragment achievementsFragment;
    TopicsFragment qAndAiFragment;

    // Use Unix timestamp in milliseconds
    private long dateToMillis(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so month is shifted down by one: month 1 becomes index
        // 0, January. The date is taken in the device's default time zone.
        calendar.set(year, month - 1, day, 0, 0, 0); // Set time to 00:00:00
        return calendar.getTimeInMillis();
    }

    /**
     * Rebuilds the tab menu from the content groups and shows a fresh home UnitsFragment. Returns
     * false if either part throws, which callers answer by relaunching SplashActivity; it relies
     * on menu being set and on subscriptionActive already holding its final value.
     */
    private boolean setupMenu() {
        try {
            // Add menu items
            User qAndAiMenuItem = null;
            // If we're recreating the menu, then clear the old one
            if (menu != null) {
                menu.clear();
            }
            if (menuItems != null) {
                menuItems.clear();
            }

            // When several groups have role fly or QAI, the last one in iteration order wins for
            // flightTitle or for the Q&AI tab.
            for (String uuid : (Iterable<String>) PlaneEnglish.contentManager.getContent().groups.keySet()) {
                User u = PlaneEnglish.contentManager.getContent().getGroup(uuid);
                if (u != null && u.role != null && u.role.equalsIgnoreCase("fly") && u.username != null) {
                    flightTitle = u.username;
                } else if (u != null && u.username != null && u.role != null && u.role.equalsIgnoreCase("QAI")) {
                    qAndAiMenuItem = u;
                }
                // Added even when the group lookup returned null, so menuItems can hold null
                // entries.
                menuItems.add(u);
            }

            // selectedTab and selectAchievementsTab rely on these ids; the flight tab (2) and Q&AI
            // tab (3) exist only when a matching group was found.
            menu.add(0, 0, 0, "Home").setIcon(getResources().getDrawable(R.drawable.ic_home));
            menu.add(0, 1, 0, "Achievements").setIcon(getResources().getDrawable(R.drawable.icon_achievement));
            if (!flightTitle.isEmpty()) {
                menu.add(0, 2, 0, flightTitle ).setIcon(getResources().getDrawable(R.drawable.icon_airplane));
            }
            if (qAndAiMenuItem != null) {
                // The Q&AI icon is decoded from the file path that resourcePaths maps to the tab's
                // groupId, not from a bundled resource.
                Bitmap bitmap = BitmapFactory.decodeFile(resourcePaths.get(qAndAiMenuItem.displayName));
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                // Titled with the group's username, so onNavigationItemSelected opens the topics
                // screen for it only if that title is Q&AI or QA&I, ignoring case.
                menu.add(0, 3, 0, qAndAiMenuItem.username
                ).setIcon(drawable);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            // A null second argument gives the plain units view; deep links pass achievements or a
            // unit or lesson path here instead.
            homeFragment = new UnitsFragment(menuItems, null, subscriptionActive);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, homeFragment).commit();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Acts on an optional deepLink string extra. Only https URLs on one fixed host match, the
     * first five paths compare case-insensitively, and the tests are independent, so one URL can
     * trigger more than one of them.
     */
    private void handleDeepLink() {
        String url = getIntent().getStringExtra("deepLink");
        if (url == null) return;
        Uri uri = Uri.parse(url);

        // Shows the flightFragment built in onCreate with leg index -1, matching what tapping the
        // flight tab does.
        if ("https".equals(uri.getScheme())
                && "m.skycoach.example".equals(uri.getHost())
                && uri.getPath() != null
                && uri.getPath().equalsIgnoreCase("/xcflight")) {

            settingIcon.setVisibility(View.VISIBLE);
            accountIcon.setVisibility(View.GONE);
            toolbarTitle.setText(String.format("%s", upperCase(flightTitle)));
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_container, flightFragment)
                    .runOnCommit(new Runnable() {
                        @Override
                        public void run() {
                            appBar.setVisibility(View.VISIBLE);
                        }
                    })
                    .commit();
        }

        if ("https".equals(uri.getScheme())
                && "m.skycoach.example".equals(uri.getHost())
                && uri.getPath() != null
                && uri.getPath().equalsIgnoreCase("/achievements")) {

            accountIcon.setVisibility(View.VISIBLE);
            settingIcon.setVisibility(View.GONE);
            toolbarTitle.setText(String.format("%s", upperCase(getString(R.string.achievements_title))));
            // Unlike the Achievements tab, which opens AchievementsFragment, this link opens a
            // UnitsFragment given achievements as its second argument.
            homeFragment = new UnitsFragment(menuItems, "achievements", subscriptionActive);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_container, homeFragment)
                    .runOnCommit(new Runnable() {
                        @Override
                        public void run() {
                            appBar.setVisibility(View.VISIBLE);
                        }
                    })
                    .commit();
        }

        if ("https".equals(uri.getScheme())
                && "m.skycoach.example".equals(uri.getHost())
                && uri.getPath() != null
                && uri.getPath().equalsIgnoreCase("/qAndAI")) {

            accountIcon.setVisibility(View.VISIBLE);
            settingIcon.setVisibility(View.GONE);
            toolbarTitle.setText(String.format("%s", upperCase(getString(R.string.q_and_ai))));
            qAndAiFragment = new TopicsFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_container, qAndAiFragment)
                    .runOnCommit(new Runnable() {
                        @Override
                        public void run() {
                            appBar.setVisibility(View.VISIBLE);
                        }
                    })
                    .commit();
        }

        if ("https".equals(uri.getScheme())
                && "m.skycoach.example".equals(uri.getHost())
                && uri.getPath() != null
                && uri.getPath().equalsIgnoreCase("/account-settings")) {

            ActivityOptions options = ActivityOptions.makeCustomAnimation(MainActivityDashboard.this, R.anim.slide_in_up, R.anim.slide_out_up);

            // Start the Account activity if we are signed in, otherwise show Login
            FirebaseUser current = PlaneEnglish.currentUser;
            // Signed-in, non-anonymous users get AccountActivity; a missing or anonymous user goes
            // to LoginActivity, as with the account icon.
            if (current != null && !current.isAnonymous()) {
                Bundle bundle = new Bundle();

                Intent i = new Intent(MainActivityDashboard.this, AccountActivity.class);
                i.putExtras(bundle);
                startActivity(i, options.toBundle());
            } else {
                startActivity(new Intent(this, LoginActivity.class), options.toBundle());
            }
        }

        if ("https".equals(uri.getScheme())
                && "m.skycoach.example".equals(uri.getHost())
                && uri.getPath() != null
                && uri.getPath().equalsIgnoreCase("/lesson-settings")) {

            ActivityOptions options = ActivityOptions.makeCustomAnimation(MainActivityDashboard.this, R.anim.slide_in_up, R.anim.slide_out_up);

            // Start the Settings activity
            Bundle bundle = new Bundle();
            Intent i = new Intent(MainActivityDashboard.this, SettingsActivity.class);
            i.putExtras(bundle);
            startActivity(i, options.toBundle());
        }

        // This test is a case-sensitive substring match, so /lesson-settings also lands here and
        // opens a UnitsFragment as well as SettingsActivity.
        if ("https".equals(uri.getScheme())
                && "m.skycoach.example".equals(uri.getHost())
                && uri.getPath() != null
                && (uri.getPath().contains("/unit") || uri.getPath().contains("/lesson"))) {

            homeFragment = new UnitsFragment(menuItems, uri.getPath(), subscriptionActive);
            // Added to the back stack, so back returns to the home fragment setupMenu placed,
            // while the other links replace the container without history.
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, homeFragment).addToBackStack(null).commit();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Maps the available airports to their idents, the value their consumers compare.
     */
    public HashSet getLessonIds(boolean debug) {
        HashSet validAirports = getAvailableLessons(debug);
        HashSet<String> result = new HashSet<String>();
        for (Object item : validAirports) {
            Airport airport = (Airport) item;
            // Collected in a set, so two airports with the same ident yield one entry.
            result.add(airport.ident);
        }

        return result;
    }

    /**
     * Searches for airports whose state is DOWNLOADED or AVAILABLE and returns them as a raw set;
     * an exception from either search leaves the set empty.
     */
    public HashSet getAvailableLessons( boolean debug) {

        SearchFilter filters = new SearchFilter();
        filters.includeNames.add(DownloadState.DOWNLOADED);
        filters.includeNames.add(DownloadState.AVAILABLE);
        HashSet validAirports = new HashSet<>();

        try {
            ArrayList filtered = PlaneEnglish.contentManager.findAirports(filters);
            // Only when the state search finds nothing is a plain query for KLAF tried, so the set
            // holds KLAF only if it exists and nothing else qualified.
            if (filtered.isEmpty()) {
                // default to KLAF if its included at all
                SearchFilter filtersKLAF = new SearchFilter();
                filtersKLAF.query = "KLAF";
                filtered = PlaneEnglish.contentManager.findAirports(filtersKLAF);
            }

            // A null search result throws at isEmpty above and is swallowed, giving an empty set.
            validAirports.addAll(filtered);

        }
        catch (Exception e) {

        }

        return validAirports;
    }

    public void hideBackButton() {
        backIcon.setVisibility(View.GONE);
    }

    public void showBackButton() {
        backIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void selectAchievementsTab(String courseTitle) {
        // Id 1 is the Achievements item from setupMenu; selecting it runs onNavigationItemSelected
        // just as a tap would.
        bottomNav.setSelectedItemId(1); // Achievements is index 1
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        try {
            // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE; with a null name this pops every
            // back stack entry, so a unit opened from a deep link does not linger under the new
            // tab.
            getSupportFragmentManager().popBackStack(null, 1);

            backIcon.setVisibility(View.GONE); // can't go back from the top level
            accountIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            settingIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

            // Kept so onBackPressed can return to this tab later.
            selectedTab = item.getItemId();
            bottomNav.getMenu().setGroupCheckable(0, true, true);

            // Tabs are chosen by title, not id, and the flight title is tested first: if a fly
            // group's username were Home, that tab would open the flight screen.
            if (item.getTitle().toString().equalsIgnoreCase(flightTitle)) {
                settingIcon.setVisibility(View.VISIBLE);
                accountIcon.setVisibility(View.GONE);
                toolbarTitle.setText(String.format("%s", upperCase(flightTitle)));
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_container, flightFragment)
                        .runOnCommit(new Runnable() {
                            @Override
                            public void run() {
                                appBar.setVisibility(View.VISIBLE);
                            }
                        })
                        .commit();
            }
            else if (item.getTitle().toString().equalsIgnoreCase("Home")) {
                accountIcon.setVisibility(View.VISIBLE);
                settingIcon.setVisibility(View.GONE);
                toolbarTitle.setText(String.format("%s", upperCase(getString(R.string.trainer_status))));
                // Each Home tap builds a new UnitsFragment, which becomes the target of
                // onUnitClick and onUnitLongClick.
                homeFragment = new UnitsFragment(menuItems, null, subscriptionActive);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_container, homeFragment)
                        .runOnCommit(new Runnable() {
                            @Override
                            public void run() {
                                appBar.setVisibility(View.VISIBLE);
                            }
                        })
                        .commit();
            }
            else if (item.getTitle().toString().equalsIgnoreCase("achievements")) {
                accountIcon.setVisibility(View.VISIBLE);
                settingIcon.setVisibility(View.GONE);
                toolbarTitle.setText(String.format("%s", upperCase(getString(R.string.achievements_title))));
                achievementsFragment = new AchievementsFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_container, achievementsFragment)
                        .runOnCommit(new Runnable() {
                            @Override
                            public void run() {
                                appBar.setVisibility(View.VISIBLE);
                            }
                        })
                        .commit();
            }
            else if (item.getTitle().toString().equalsIgnoreCase("Q&AI") || item.getTitle().toString().equalsIgnoreCase("QA&I")) {
                accountIcon.setVisibility(View.VISIBLE);
                settingIcon.setVisibility(View.GONE);
                toolbarTitle.setText(String.format("%s", upperCase(getString(R.string.q_and_ai))));
                qAndAiFragment = new TopicsFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_container, qAndAiFragment)
                        .runOnCommit(new Runnable() {
                            @Override
                            public void run() {
                                appBar.setVisibility(View.VISIBLE);
                            }
                        })
                        .commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns true even after an exception, so the tapped item is still shown as selected.
        return true;
    }

    @Override
    public void onUnitLongClick(User u) {
        homeFragment.toggleUnitInPlan(u);
    }

    @Override
    public void onUnitClick(int position) {
        homeFragment.scrollToPosition(position);
    }


    @Override
    public void onScenarioSaved(Intent data) {
        // With no flight fragment the result is dropped; otherwise the current flight screen
        // applies it.
        if (flightFragment != null) {
            flightFragment.applyScenarioResult(data);
        }
    }

    @Override
    public void onLegSelected( int legIndex) {
        // Leg 0 builds the lesson id set with debug false, any other leg with debug true; either
        // way the new flight fragment replaces the container without a back stack entry.
        if (legIndex == 0) {
            flightFragment = new FlyModeFragment(getLessonIds(false), legIndex);
        }
        else {
            flightFragment = new FlyModeFragment(getLessonIds(true), legIndex);
        }
        // commitAllowingStateLoss does not throw if this callback arrives after the activity saved
        // its state, at the cost of the change being lost on restore.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_container, flightFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {


        FragmentManager fm = getSupportFragmentManager();
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_container);
        // The chat screen gets first use of back: when hidePdfView returns false the press ends
        // here and the chat stays.
        if (f instanceof AiChatFragment) {
            if (!((AiChatFragment) f).hidePdfView()) {
                return;
            }
        }

        // The default handling pops the back stack or, when it is empty, finishes the activity;
        // the checks below then repair the toolbar and tab.
        super.onBackPressed();
        fm.getBackStackEntryCount();

        // The count is never negative, so this branch runs whenever the app bar is hidden and
        // shows the bar once the stack is empty. Otherwise a visible back icon means a sub-screen
        // was open, so the saved tab is selected again.
        if(fm.getBackStackEntryCount() >= 0 && appBar.getVisibility() == View.GONE ) {
            if (fm.getBackStackEntryCount() == 0) {
                // top of the stack
                appBar.setVisibility(View.VISIBLE);
            }
        }
        else if (backIcon.getVisibility() == View.VISIBLE) {
            // reset it to what it was before.
            bottomNav.getMenu().findItem(selectedTab).setChecked(true);
            // setSelectedItemId runs onNavigationItemSelected, which rebuilds that tab's fragment
            // and resets the toolbar icons.
            bottomNav.setSelectedItemId(selectedTab);
            backIcon.setVisibility(View.GONE);
            accountIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            settingIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity_dashboard);
        bottomNav = findViewById(R.id.bottom_navigation);
        toolbarTitle = findViewById(R.id.toolbar_title);
        bottomNav.setOnNavigationItemSelectedListener(this);
        menu = bottomNav.getMenu();
        resources = getResources();
        database = TextFileReader.getInstance(getApplicationContext());;
        signInButton = findViewById(R.id.sign_in_button);
        appBar = findViewById(R.id.appBarLayout);
        mainContainer = findViewById(R.id.main_container);
        toolbarMessage = findViewById(R.id.toolbar_indefinite_message);
        institutionIcon = findViewById(R.id.institutionIcon);
        accountIcon = findViewById(R.id.account_icon);
        settingIcon = findViewById(R.id.setting_icon);
        backIcon = findViewById(R.id.back);
        // No user or an anonymous one swaps the account icon for the sign-in button.
        FirebaseUser current = PlaneEnglish.currentUser;
        if (current == null || current.isAnonymous()) {
            signInButton.setVisibility(View.VISIBLE);
            accountIcon.setVisibility(View.GONE);
        }

        signInButton.setOnClickListener((v) -> {
            ActivityOptions options = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_in_up, R.anim.slide_out_up);
            startActivity(new Intent(getApplicationContext(), LoginActivity.class), options.toBundle());
        });
        accountIcon.setOnClickListener((v) -> {
            ActivityOptions options = ActivityOptions.makeCustomAnimation(MainActivityDashboard.this, R.anim.slide_in_up, R.anim.slide_out_up);
            FirebaseUser current2 = PlaneEnglish.currentUser;
            if (current2 != null && !current2.isAnonymous()) {
                Bundle bundle = new Bundle();

                Intent i = new Intent(MainActivityDashboard.this, AccountActivity.class);
                i.putExtras(bundle);
                startActivity(i, options.toBundle());
            }
            else {
                startActivity(new Intent(this, LoginActivity.class), options.toBundle());
            }

        });
        settingIcon.setOnClickListener((v) -> {
            ActivityOptions options = ActivityOptions.makeCustomAnimation(MainActivityDashboard.this, R.anim.slide_in_up, R.anim.slide_out_up);
            Bundle bundle = new Bundle();
            Intent i = new Intent(MainActivityDashboard.this, SettingsActivity.class);
            i.putExtras(bundle);
            startActivity(i, options.toBundle());
        });
        backIcon.setOnClickListener((v) -> {
            onBackPressed();
        });

        // The flight fragment is prepared first. After a restore onCreate stops here, so prefs
        // stays null, the menu is not built and no deep link is handled; onResume then builds the
        // menu if a user exists, because menuItems is still empty.
        if (findViewById(R.id.main_container) != null) {
            flightFragment = new FlyModeFragment(getLessonIds(false), -1);

            if (savedInstanceState != null) {
                return;
            }
        }

        prefs = getSharedPreferences(getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);

        try {
            // The stored station key defaults to ARSim Lessons; if findInstitution gives null, the
            // header icon and headerEnabled are left as they are.
            String stationKey = prefs.getString(getString(R.string.PREF_CONTENT_DISPLAY_KEY), "ARSim Lessons");
            Station selectedStation = PlaneEnglish.dataStore.findInstitution(stationKey);

            if (selectedStation != null) {
                String fullPath;
                // The logo path is files dir, station folder, then the station's country field
                // when set, else a fixed resources/header_logo.png; the logo is loaded only if
                // that file exists.
                if (selectedStation.country != null) {
                    fullPath = String.format("%s/%s/%s", getFilesDir(), selectedStation.folder, selectedStation.country);
                } else {
                    fullPath = String.format("%s/%s/%s", getFilesDir(), selectedStation.folder, "/resources/header_logo.png");
                }

                File f2 = new File(fullPath);

                if (f2.exists()) {
                    institutionIcon.setVisibility(View.VISIBLE);

                    // populate the content header
                    Glide
                            .with(institutionIcon)
                            .load(fullPath)
                            .into(institutionIcon);
                }

                // Copied from the station even when no logo file was found.
                headerEnabled = selectedStation.enabled;
            }
        }
        catch (Exception ne) {
            ne.printStackTrace();
        }

        FirebaseUser current1 = PlaneEnglish.currentUser;
        if (current1 != null && current1.isAnonymous()) {
            toolbarMessage.setText(String.format(getString(R.string.signup_anonymous_prompt), "SkyCoach"));
        }
        else {
            // For a signed-in or absent user the flag starts true and any unexpired licence clears
            // it; if none does, the expired message is set. Example: licences expired and current,
            // the second clears the flag, so no message.
            subscriptionActive = true;
            if (PlaneEnglish.pendingItems != null && PlaneEnglish.pendingItems.size() > 0 ) {
                for (License l : PlaneEnglish.pendingItems) {
                    // One valid licence is enough to clear the flag; an empty or null list
                    // leaves it true.
                    if (!PlaneEnglish.userDataStore.isExpired(l)) {
                        subscriptionActive = false;
                    }
                }
            }

            if (subscriptionActive) {
                toolbarMessage.setText(getString(R.string.subscription_error_expired));
            }
        }

        // From here subscriptionActive follows the message alone: true for an anonymous user or
        // when no licence is unexpired, false otherwise. The message itself stays hidden.
        subscriptionActive = toolbarMessage.getText().toString() != null && !toolbarMessage.getText().toString().isEmpty();
        toolbarMessage.setVisibility(View.GONE);

        // Must follow the flag computation because setupMenu passes subscriptionActive to the home
        // fragment. On failure SplashActivity starts in a cleared task, but this method still goes
        // on to the deep link and preference steps.
        if (!setupMenu()) {
            // Something went wrong - relaunch
            Intent j = new Intent(this, SplashActivity.class);
            j.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(j);
        }

        // Runs after setupMenu so flightTitle and menuItems are filled, and any fragment it shows
        // replaces the home fragment just committed.
        handleDeepLink();

        // Set expiration date for old subscription usage
        long expirationDate = dateToMillis(2025, 3, 16);
        boolean foundValid = false;
        long subEndTime = 0;

        SharedPreferences.Editor editor = prefs.edit();
        if (PlaneEnglish.pendingItems != null) {
            // Takes the first licence that is still unexpired and was activated in-app, storing
            // its creation time, not its expiry, in subEndTime.
            for (License subscription : PlaneEnglish.pendingItems) {
                if (new Date().before(subscription.expires) && subscription.source == License.ActivationMethod.INAPP) {
                    subEndTime = subscription.created.getTime();
                    foundValid = true; // There is at least one valid item in the list
                    break;// Stop the loop

                }
            }
        }

        // An in-app licence created before the cutoff computed above sets both HAS_SUBSCRIPTION
        // and USE_OLD_SUBSCRIPTION. Otherwise, when subscriptionActive is true both are cleared
        // and SubscriptionsActivity opens; in the remaining case only HAS_SUBSCRIPTION is set.
        if (foundValid && subEndTime < expirationDate) {
            editor.putBoolean(getString(R.string.HAS_SUBSCRIPTION), true);
            editor.putBoolean(getString(R.string.USE_OLD_SUBSCRIPTION),true);
            editor.apply();
        }
        else if (subscriptionActive) {
            editor.putBoolean(getString(R.string.HAS_SUBSCRIPTION), false);
            editor.putBoolean(getString(R.string.USE_OLD_SUBSCRIPTION),false);
            editor.apply();
            startActivity(new Intent(getApplicationContext(), SubscriptionsActivity.class));
        }
        else {
            editor.putBoolean(getString(R.string.HAS_SUBSCRIPTION), true);
            editor.putBoolean(getString(R.string.USE_OLD_SUBSCRIPTION),false);
            editor.apply();
        }
    }

    @Override
    public void onDestroy() {

        try {
            // Every destroy wipes the saved VFR and IFR setups: legs get an empty list, config,
            // scenario options and debug tracker get null, and each index key is removed. Failures
            // are only logged.
            SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE).edit();

            // remove VFR
            FileObjectStore.writeObject(this, String.format("%s_legs", getString(R.string.PREF_SAVED_FLY_CONFIG_VFR)), new ArrayList<>());
            FileObjectStore.writeObject(this, String.format("%s_config", getString(R.string.PREF_SAVED_FLY_CONFIG_VFR)), null);
            FileObjectStore.writeObject(this, String.format("%s_scenario_options", getString(R.string.PREF_SAVED_FLY_CONFIG_VFR)), null);
            FileObjectStore.writeObject(this, String.format("%s_debug_options_tracker", getString(R.string.PREF_SAVED_FLY_CONFIG_VFR)), null);
            editor.remove(String.format("%s_index", getString(R.string.PREF_SAVED_FLY_CONFIG_VFR)));

            // remove IFR
            FileObjectStore.writeObject(this, String.format("%s_legs", getString(R.string.PREF_SAVED_FLY_CONFIG_IFR)), new ArrayList<>());
            FileObjectStore.writeObject(this, String.format("%s_config", getString(R.string.PREF_SAVED_FLY_CONFIG_IFR)), null);
            FileObjectStore.writeObject(this, String.format("%s_scenario_options", getString(R.string.PREF_SAVED_FLY_CONFIG_IFR)), null);
            FileObjectStore.writeObject(this, String.format("%s_debug_options_tracker", getString(R.string.PREF_SAVED_FLY_CONFIG_IFR)), null);
            editor.remove(String.format("%s_index", getString(R.string.PREF_SAVED_FLY_CONFIG_IFR)));

            editor.apply();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Outside the try, so a failure while clearing still lets the base class finish
        // destroying.
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        getIntent();
        FirebaseUser current = PlaneEnglish.currentUser;
        // Nothing below runs without a current user; anonymous users do pass this check.
        if (current != null) {

            // Covers cases onCreate did not, such as a restored activity or an empty group list;
            // building also replaces the container with a fresh home fragment.
            if (menuItems == null || menuItems.isEmpty()) {
                if (!setupMenu()) {
                    // Something went wrong - relaunch
                    Intent j = new Intent(this, SplashActivity.class);
                    j.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(j);
                }
            }

            if (prefs != null
                    && prefs.getBoolean(getString(R.string.PREF_SUBSCRIPTION_JUST_PURCHASED), false)) {
                // The flag is cleared before the dialog is shown, so the purchase dialog appears
                // once per purchase.
                SharedPreferences.Editor editor1 = prefs.edit();
                editor1.putBoolean(getString(R.string.PREF_SUBSCRIPTION_JUST_PURCHASED), false);
                editor1.apply();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setMessage(Html.fromHtml("<b>" + getString(R.string.subscription_purchase_message) + "</b>"))
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle(Html.fromHtml("<b>" + getString(R.string.subscription_purchase_title) + "</b>"))
                        .setNegativeButton(Html.fromHtml("<b><font color=\"#FF4081\">" + getString(R.string.dialog_close) + "</font></b>"),
                            new DialogInterface.OnClickListener() {
                            // Close does nothing extra; the dialog dismisses itself on any button
                            // press.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(true);

                Dialog deactivationDialog = builder.create();
                deactivationDialog.getWindow().setBackgroundDrawable(getDrawable(R.drawable.rounded_rectangle));
                deactivationDialog.show();
            }
            else if (prefs != null
                    && !prefs.getBoolean(getString(R.string.PREF_SUBSCRIPTION_DIALOG_POPUP_SHOWN), false)) {
                // Offer subscriptions when the user only has free ones
                if (PlaneEnglish.pendingItems != null && PlaneEnglish.pendingItems.size() > 0) {
                    // Any licence whose type is not the free id ends onResume with no page; a type
                    // check that throws, such as on a null type, counts as free. So the page opens
                    // only when the list is non-empty and every licence counts as free.
                    for (License subscription : PlaneEnglish.pendingItems) {
                        try {
                            if (!subscription.type.equals(getString(R.string.subscriptions_free_subscription_id))) {
                                return;
                            }
                        }
                        catch (Exception ex) {
                            // continue
                        }
                    }

                    // Show the subscriptions page
                    ActivityOptions options = ActivityOptions.makeCustomAnimation(MainActivityDashboard.this, R.anim.slide_in_up, R.anim.slide_out_up);
                    // The bundle is empty, so the subscriptions page receives no arguments.
                    Bundle bundle = new Bundle();
                    Intent i = new Intent(MainActivityDashboard.this, SubscriptionsActivity.class);
                    i.putExtras(bundle);
                    startActivity(i, options.toBundle());
                }
            }
        }
    }
}
