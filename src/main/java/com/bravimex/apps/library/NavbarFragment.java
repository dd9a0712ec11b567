/*
 * Builds a navigation list of NavbarItem entries, shows it in the inflated ListView and routes
 * clicks on it. The host calls initNavbar once the view exists; it creates the account helper,
 * wires the login button and does the first build. Every setter stores its value and calls
 * gooseUpBottomCommands, which rebuilds bottomCommands and the adapter from scratch. Clicks tagged
 * aboutapp and categoriesmenu are handled here; the rest, and premium requests from the account
 * helper, go to the host's onItemSelectedListener. Login status changes update the login button
 * before being passed on to the public listener.
 */
package com.bravimex.apps.library;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class NavbarFragment extends Fragment {
    /**
     * While null, list clicks and premium requests are dropped, including the About and categories
     * entries.
     */
    private onItemSelectedListener navItemSelected;
    /**
     * Created by initNavbar or by any rebuild; addPrimaryCommand needs it to exist already.
     */
    private ArrayList<NavbarItem> topCommands;
    private ArrayList<NavbarItem> bottomCommands;
    private ArrayList<NavbarItem> supplementalCommands;
    private ApeAppsPromotion aap;
    private ApeAppsAccountHelper aaah;
    private LinearLayout llApeAppsLoginButtonHolder;
    private TextView apeAppsLoginText;
    private ImageView apeAppsLoginIcon;
    /**
     * Sponsor and premium both default to true, so their entries appear unless a setter turns them
     * off.
     */
    private boolean premiumVisibility = true;
    private boolean sponsorVisibility = true;
    /**
     * Passed to the about menu; initNavbar overwrites any value set before it runs.
     */
    private String appDescription = null;
    private boolean isTvDevice = false;
    /**
     * Passed to NavbarAdapter on every rebuild, so the setters below rebuild to apply a change at
     * once.
     */
    private boolean forceDarkForeground = false;
    private boolean forceLightForeground = false;
    private String premiumCustomText = null;
    /**
     * Stored trimmed or null by setCategoryText; anywhere it is read, fewer than four characters
     * counts as unset.
     */
    private String categoryText = null;
    private String categoryIcon = null;
    private boolean hideCategoryList = false;

    private onApeAppsLoginStatusChange apeAppsPublicLoginListener = null;

    /**
     * Stays false until an image is given, so showNavbarFeatureImage does nothing before then.
     */
    private boolean navbarFeatureSet = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; the list is filled later by initNavbar and the setters, which reach their
        // views through getView.
        return inflater.inflate(R.layout.navbar, container, false);
    }

    /**
     * Must run after onCreateView because it reads views through getView. The flags and the
     * account helper are set before the rebuild, since the rebuild reads them and only adds the
     * About entry once the helper exists.
     */
    public  void initNavbar(boolean isOnTvDevice, String additionalAppDescription, ApeAppsPromotion apeAppsPromo, boolean hideCategoriesBtn) {
        isTvDevice = isOnTvDevice;
        hideCategoryList = hideCategoriesBtn;

        aap = apeAppsPromo;

        aaah = new ApeAppsAccountHelper(getActivity(), this.aap.getAppName(), this.aap.getApeMarketId(), this.aap.getApeAppsApiKey(), isTvDevice);
        aaah.setOnLoginStatusListener(apeAppsLoginListener);
        aaah.setOnPremiumRequestedListener(onPremiumRequested);

        // Build the app description for the about menu
        appDescription = this.aap.getAppName() + " v" + this.aap.getAppVersion() + " for Android.";

        // Set the properties of our actual commands
        resetSupplementalCommands();
        // Together with resetSupplementalCommands, this drops any primary or supplemental commands
        // added before initNavbar, so the first build holds only the fixed entries.
        topCommands = new ArrayList<NavbarItem>();
        gooseUpBottomCommands();

        // Finally allow the user to set their login info
        llApeAppsLoginButtonHolder = (LinearLayout) getView().findViewById(R.id.llApeAppsLoginButtonHolder);
        apeAppsLoginText = (TextView) getView().findViewById(R.id.tvApeAppsLoginText);
        apeAppsLoginIcon = (ImageView) getView().findViewById(R.id.ivApeAppsLoginIcon);

        if(isTvDevice)
        {
            // On TV the focused button gets a white overlay at alpha 40 of 255, cleared to fully
            // transparent when focus leaves.
            apeAppsLoginText.setTextColor(Color.WHITE);

            llApeAppsLoginButtonHolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus)
                    {
                        llApeAppsLoginButtonHolder.setBackgroundColor(Color.argb(40, 255, 255, 255));
                    }
                    else
                    {
                        llApeAppsLoginButtonHolder.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    }

                }
            });
        }

        // Hide the ape apps login button if apikey = 0
        if(apeAppsPromo.getApeAppsApiKey().contentEquals("0"))
        {
            // No click handler is attached in this branch, but a reported login still makes the
            // holder visible again.
            llApeAppsLoginButtonHolder.setVisibility(View.GONE);
        }
        else
        {
            llApeAppsLoginButtonHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(aaah.getIsAccountLoggedIn())
                    {
                        aaah.showAccountOptionsDialog(false, isTvDevice);
                    }
                    else
                    {
                        aaah.presentLoginDialog();
                    }
                }
            });
        }
    }

    public void setAppDescription(String newDescription)
    {
        appDescription = newDescription;
    }

    public ApeAppsAccountHelper getApeAppsAccountHelper()
    {
        return aaah;
    }

    public void resetSupplementalCommands()
    {
        supplementalCommands = new ArrayList<NavbarItem>();
    }

    /**
     * Creates the list on first use, then rebuilds so the new entry shows at once.
     */
    public void addSupplementalCommand(NavbarItem newCommand)
    {
        if(supplementalCommands == null)
        {
            resetSupplementalCommands();
        }

        supplementalCommands.add(newCommand);
        gooseUpBottomCommands();
    }

    /**
     * Order of the rebuilt list: primary, supplemental, Share App (not on TV), Sponsor, About,
     * categories, then premium or donation. It may run before the view exists; the adapter is only
     * replaced when getView is non-null.
     */
    private void gooseUpBottomCommands()
    {
        bottomCommands = new ArrayList<NavbarItem>();

        if(topCommands == null)
        {
            topCommands = new ArrayList<NavbarItem>();
        }

        if(supplementalCommands == null)
        {
            supplementalCommands = new ArrayList<NavbarItem>();
        }

        for(NavbarItem nbi : topCommands)
        {
            bottomCommands.add(nbi);
        }

        boolean isFirstSupplementalItem = true;

        for(NavbarItem nbi : supplementalCommands)
        {
            // Example: 2 primary and 3 supplemental entries put a divider on supplemental entry 0
            // only. The flag stays on the stored item, and no later rebuild clears it.
            if(isFirstSupplementalItem && topCommands.size() > 0)
            {
                nbi.setIsDivider(true);
            }

            isFirstSupplementalItem = false;
            bottomCommands.add(nbi);
        }

        // Add commands not supported by TV devices
        if(!isTvDevice)
        {
            NavbarItem shareApp = new NavbarItem("Share App", "share", null, "shareapp");

            // Share App takes the divider only when primary entries exist and no supplemental
            // entry carries one; for example, 2 primary and 0 supplemental entries.
            if(topCommands.size() > 0 && supplementalCommands.size() == 0)
            {
                shareApp.setIsDivider(true);
            }

            bottomCommands.add(shareApp);
        }

        if(sponsorVisibility)
        {
            bottomCommands.add(new NavbarItem("Sponsor", "sponsor", null, "sponsor"));
        }

        if(aaah != null)
        {
            bottomCommands.add(new NavbarItem("About " + aap.getAppName(), "info", null, "aboutapp"));
        }

        // If categories are not hidden add them to the list
        if(!hideCategoryList)
        {
            // See if the user has specified a particular category name
            if(categoryText == null || categoryText.trim().length() < 4)
            {
                // Text that is null or under four characters after trimming, such as "Art", falls
                // back to this default label and drawable; "Games" would be shown as given.
                bottomCommands.add(new NavbarItem("Latest Updates", R.drawable.am, null, "categoriesmenu"));
            }
            else
            {
                // Use the default icon unless a categories icon was specified
                if(categoryIcon == null || categoryIcon.trim().length() < 4)
                {
                    bottomCommands.add(new NavbarItem(categoryText, R.drawable.am, null, "categoriesmenu"));
                }
                else
                {
                    // The icon name is resolved to a drawable by the String constructor of
                    // NavbarItem.
                    bottomCommands.add(new NavbarItem(categoryText, categoryIcon, null, "categoriesmenu"));
                }
            }
        }

        if(premiumVisibility)
        {
            String finalCustomCommand = premiumCustomText;

            if(finalCustomCommand == null)
            {
                // The same fallback is used in onPremiumRequested, so both premium items carry the
                // same label.
                finalCustomCommand = "Remove Advertising";
            }

            bottomCommands.add(new NavbarItem(finalCustomCommand, "premium", null, "premium"));
        }
        else
        {
            // No donation button on platform "2", nor before initNavbar, which rebuilds the list
            if(!isTvDevice && aap != null && !aap.getPlatform().contentEquals("2"))
            {
                bottomCommands.add(new NavbarItem("Make a Donation", "shop", null, "donation"));
            }
        }

        // Update the listview if the parent view is set
        if(getView() != null)
        {
            ((ListView) getView().findViewById(R.id.lv_items)).setAdapter(new NavbarAdapter(getContext(), bottomCommands, isTvDevice, forceDarkForeground, forceLightForeground));

            ((ListView) getView().findViewById(R.id.lv_items)).setOnItemClickListener(navItemClicked);

            // Each rebuild installs a fresh adapter and listeners. On TV the focused list gets the
            // colored selector below, and losing focus makes the selector transparent.
            getView().findViewById(R.id.lv_items).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (isTvDevice) {
                        // The navbar hasFocusNow
                        if (hasFocus) {
                            ColorDrawable cd2 = new ColorDrawable();
                            cd2.setColor(Color.parseColor("#99666666"));
                            ((ListView) view).setSelector(cd2);
                        } else {
                            ((ListView) view).setSelector(android.R.color.transparent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Normalizes before storing: text under four characters after trimming clears both text and
     * icon; otherwise the text is trimmed, and the icon is trimmed or cleared when it is under
     * four characters. Example: ("  News ", " ab") stores "News" and null.
     */
    public void setCategoryText(String newCategoriesText, String imageResId)
    {
        // If an image was not specified set it null
        // If both the text and the image were not specified set the text to null

        if(newCategoriesText == null || newCategoriesText.trim().length() < 4)
        {
            newCategoriesText = null;
            imageResId = null;
        }
        else
        {
            newCategoriesText = newCategoriesText.trim();

            if(imageResId == null || imageResId.trim().length() < 4)
            {
                imageResId = null;
            }
            else
            {
                imageResId = imageResId.trim();
            }
        }

        categoryText = newCategoriesText;
        categoryIcon = imageResId;

        gooseUpBottomCommands();
    }

    /**
     * Needs the view to exist; it records that an image was set so showNavbarFeatureImage can
     * reveal it later.
     */
    public void setNavbarFeatureImage(int resId)
    {
        getView().findViewById(R.id.iv_nav_feature).setVisibility(View.VISIBLE);
        ((ImageView) getView().findViewById(R.id.iv_nav_feature)).setImageResource(resId);
        navbarFeatureSet = true;
    }

    public void hideNavbarFeatureImage()
    {
        getView().findViewById(R.id.iv_nav_feature).setVisibility(View.GONE);
    }


    public void showNavbarFeatureImage()
    {
        if(!navbarFeatureSet)
        {
            return;
        }
        getView().findViewById(R.id.iv_nav_feature).setVisibility(View.VISIBLE);
    }

    public void setForceDarkForeground(boolean newState)
    {
        forceDarkForeground = newState;
        gooseUpBottomCommands();
    }

    public void setForceLightForeground(boolean newState)
    {
        forceLightForeground = newState;
        gooseUpBottomCommands();
    }

    public void setNavItemSelected(onItemSelectedListener callback)
    {
        navItemSelected = callback;
    }

    public void addPrimaryCommand(NavbarItem newCommand)
    {
        topCommands.add(newCommand);
        gooseUpBottomCommands();
    }

    public void clearPrimaryCommands()
    {
        topCommands = new ArrayList<NavbarItem>();
        gooseUpBottomCommands();
    }

    // Decide if the premium commands should even be added. Premium is shown in the navbar by default
    public void setPremiumVisibility(boolean newStatus)
    {
        // With premium off, the rebuild adds a donation entry instead, where the platform and TV
        // checks allow it.
        premiumVisibility = newStatus;
        gooseUpBottomCommands();
    }

    // Allow a custom premium option text
    public void setPremiumText(String text)
    {
        // An empty string resets the label to the default "Remove Advertising".
        if(text.length() == 0)
        {
            text = null;
        }

        premiumCustomText = text;
        gooseUpBottomCommands();
    }

    // Sponsor command added by default
    public void setSponsorVisibility(boolean isVisible)
    {
        sponsorVisibility = isVisible;
        gooseUpBottomCommands();
    }

    /**
     * position indexes bottomCommands, which matches the adapter because every rebuild replaces
     * the list and the adapter together.
     */
    private AdapterView.OnItemClickListener navItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Verify the navbar item clicked listener has been set
            if(navItemSelected == null)
            {
                return;
            }

            // Return the navbar item that was clicked
            NavbarItem nbi = bottomCommands.get(position);

            // Handle setting up the about app
            if(aaah != null && nbi.getTag().contentEquals("aboutapp"))
            {
                aaah.showAboutMenu(false, isTvDevice, aap.getAppVersion(), appDescription, aap.getPlatform());
            }
            else if(nbi.getTag().contentEquals("categoriesmenu"))
            {
                if(categoryText == null || categoryText.trim().length() < 4)
                {
                    // With no usable custom category, the helper gets null text; otherwise it gets
                    // the stored text. The created helper is not kept.
                    new ApeCategoryHelper(getActivity(), null, aap.getPlatform(), aap.getApeMarketId(), true);
                }
                else
                {
                    new ApeCategoryHelper(getActivity(), categoryText, aap.getPlatform(), aap.getApeMarketId(), true);
                }
            }
            else
            {
                // Every other tag, such as premium, donation, sponsor or shareapp, is left to the
                // host.
                navItemSelected.onItemSelected(nbi);
            }
        }
    };

    public void setOnApeAppsLoginStatusListener(onApeAppsLoginStatusChange listener)
    {
        apeAppsPublicLoginListener = listener;
    }

    public interface onApeAppsLoginStatusChange {
        void onApeAppsLoginStatusChanged(boolean isLoggedIn);
    }

    public interface onItemSelectedListener {
        void onItemSelected(NavbarItem selectedItem);
    }

    // When the apeapps login status changes
    private ApeAppsAccountHelper.onLoginStatusChange apeAppsLoginListener = new ApeAppsAccountHelper.onLoginStatusChange() {
        @Override
        public void onLoginStatusChanged(boolean isLoggedIn) {
            // A login forces the button visible and shows the profile picture and username. A
            // logout only resets the text and icon and leaves the visibility as it is.
            if(isLoggedIn)
            {
                // Update the title to show the login status
                llApeAppsLoginButtonHolder.setVisibility(View.VISIBLE);
                aaah.addProfilePicToImageview(apeAppsLoginIcon, true);
                apeAppsLoginText.setText(aaah.getAccountUsername());
            }
            else
            {
                // Update the title to show the login status
                apeAppsLoginText.setText("Sign in");
                apeAppsLoginIcon.setImageResource(R.drawable.pelvivia_128);
            }

            // The public listener hears of the change only after the views are updated.
            if(apeAppsPublicLoginListener != null)
            {
                apeAppsPublicLoginListener.onApeAppsLoginStatusChanged(isLoggedIn);
            }
        }
    };

    /**
     * Lets the account helper trigger premium through the same host callback as a list click,
     * using a fresh item with the premium tag.
     */
    private ApeAppsAccountHelper.onPremiumRequestedListener onPremiumRequested = new ApeAppsAccountHelper.onPremiumRequestedListener() {
        @Override
        public void onPremiumRequested() {
            // Verify the navbar item clicked listener has been set
            if(navItemSelected == null)
            {
                return;
            }

            String finalCustomCommand = premiumCustomText;

            if(finalCustomCommand == null)
            {
                finalCustomCommand = "Remove Advertising";
            }

            NavbarItem nbi = new NavbarItem(finalCustomCommand, "premium", null, "premium");
            navItemSelected.onItemSelected(nbi);
        }
    };
}
