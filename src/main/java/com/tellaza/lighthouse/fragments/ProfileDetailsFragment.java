/*
 * Shows one profile fetched from the REST API. onCreateView builds the URL and starts
 * UpdateProfileInfo. Its onPostExecute keeps the first JSON object in data, turns its "Image"
 * string into a drawable and calls updateViews. updateViews fills the bio, name, address, hours,
 * email, phone and social icons, and sets showMap, showMail and showCall, which showActivityIcons
 * reads to choose the action bar icons. Tapping a link or an action icon opens a yes/no dialog,
 * and its yes listener builds an Intent from the stored fields and starts the outside app. When
 * the view is rebuilt with data already held, it redraws from memory with no new request.
 */
package com.tellaza.lighthouse.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaza.lighthouse.LighthouseApp;
import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.custom.TextWrappedImageView;
import com.tellaza.lighthouse.tabs.TabFragment;
import com.tellaza.lighthouse.tabs.TabsActivity;
import com.tellaza.lighthouse.util.ImageTools;
import com.tellaza.lighthouse.util.LighthouseUI;
import com.tellaza.lighthouse.util.RestClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link TitledFragment} that displays the details of a profile
 * (bio, picture, office address, hours and contact options).
 */
public class ProfileDetailsFragment extends TitledFragment {
    /**
     * Assigned in onCreateView before UpdateProfileInfo starts. The task reads it on its
     * background thread, so it must be set before execute().
     */
    String url;
    /**
     * First object of the API answer, null until UpdateProfileInfo gets a non-empty array. Its
     * "Image" key is removed once decoded, so the picture is then held only in image.
     */
    private JSONObject data;
    /**
     * Root of the layout, replaced each time onCreateView runs; updateViews finds every widget
     * through it, so it must be set before updateViews is called.
     */
    private View view;
    /**
     * Drawable decoded from the profile's "Image" value; stays null when that value is empty, and
     * updateViews then leaves the bio view's drawable untouched.
     */
    Drawable image;

    // action bar
    private Boolean showCall = false;
    /**
     * The three flags start false, so no phone, mail or map icon shows before the data arrives.
     * updateViews sets each from whether its field is non-empty, and showActivityIcons also
     * requires the matching device feature.
     */
    private Boolean showMail = false;
    private Boolean showMap = false;

    @Override
    public void handleRegainsVisibility() {
        // The icons live on the shared tabs activity, so they are set again from this fragment's
        // own flags each time this handler runs.
        showActivityIcons();
    }

    @Override
    public void handleMail() {
        // Nothing is started here: the dialog asks first, and only mailYesClickListener, run on
        // yes, opens the mail app.
        LighthouseUI.getCallbackDialog(R.string.external_mail_dialog_title,
                R.string.external_mail_dialog_question,
                R.string.yes, R.string.no,
                new mailYesClickListener(), getActivity());

    }

    @Override
    public void handleMap() {
        // Same ask-first pattern; mapYesClickListener builds the map Intent from the stored
        // address.
        LighthouseUI.getCallbackDialog(R.string.external_map_dialog_title,
                R.string.external_map_dialog_question,
                R.string.yes, R.string.no,
                new mapYesClickListener(), getActivity());

    }

    @Override
    public void handlePhone() {
        // Same ask-first pattern; phoneYesClickListener opens the dialer with the stored number.
        LighthouseUI.getCallbackDialog(R.string.external_phone_dialog_title,
                R.string.external_phone_dialog_question,
                R.string.yes, R.string.no,
                new phoneYesClickListener(), getActivity());
    }

    public void handleFacebook() {
        // Unlike mail, map and phone, the social handlers are not overrides; they are reached only
        // from the icon click listeners set in updateViews.
        LighthouseUI.getCallbackDialog(R.string.external_facebook_dialog_title,
                R.string.external_facebook_dialog_question,
                R.string.yes, R.string.no,
                new facebookYesClickListener(), getActivity());
    }

    public void handleTwitter() {
        LighthouseUI.getCallbackDialog(R.string.external_twitter_dialog_title,
                R.string.external_twitter_dialog_question,
                R.string.yes, R.string.no,
                new twitterYesClickListener(), getActivity());
    }

    public void handleYouTube() {
        LighthouseUI.getCallbackDialog(R.string.external_youtube_dialog_title,
                R.string.external_youtube_dialog_question,
                R.string.yes, R.string.no,
                new youtubeYesClickListener(), getActivity());
    }

    /**
     * There are three paths. Arguments mean fetch the entry named by "dataItem". No arguments mean
     * fetch the first superintendent. Data already loaded means redraw only, with no request. The
     * first two show the progress bar, and the task hides it when the answer arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated anew on each call with attachToRoot false, so the fragment manager adds it to
        // container itself.
        view = inflater.inflate(R.layout.fragments_superintendent,
                container, false);

        if(data==null && getArguments() != null) {
            getTabsActivity().showProgressBar();
            // retrieve data
            String entryId = getArguments().getString("dataItem");
            // For entry "42" this gives <api_base_url>/profiles/client/<client_id>/entries/42.
            this.url = this.getString(R.string.api_base_url) +
                    "/profiles/client/" +
                    this.getString(R.string.client_id) +
                    "/entries/" + entryId;

            // setTitle below still runs before onPostExecute, because the task's result is posted
            // to the main thread, which is busy until this method returns; updateViews then reads
            // that title.
            new UpdateProfileInfo().execute(getTabsActivity());

            // update title to school board
            setTitle(getString(R.string.schoolboard_title));

        } else if(data == null){

            // Without arguments the path ends in /superintendent/first instead of an entry id.
            this.url = this.getString(R.string.api_base_url) +
                    "/profiles/client/" +
                    this.getString(R.string.client_id) +
                    "/superintendent/first";

            getTabsActivity().showProgressBar();

            new UpdateProfileInfo().execute(getTabsActivity());
            // update title to superintendent
            setTitle(getString(R.string.superintendent_name));

        } else {

            try {
                // Redraw path: uses data and image kept from the earlier request. A missing key
                // stops the redraw at that field and is only printed.
                updateViews();
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        return view;

    }

    /**
     * Update the views with the JSON object
     */
    private void updateViews() throws JSONException {

        // Pushes the title set in onCreateView into the action bar.
        getTabsActivity().setActionBarTitle(getTitle());

        // The application's device configuration decides, for each contact field, whether it
        // becomes a tappable link or plain text.
        LighthouseApp lhapp = ((LighthouseApp) getTabsActivity().getApplication());

        TextWrappedImageView bioAndPic = (TextWrappedImageView)
                view.findViewById(R.id.bio_view);

        // getString throws JSONException when a key is absent, so every key read in this method
        // must be in the answer, or the fields after it stay unfilled.
        bioAndPic.setText(LighthouseUI.getDisplayableString(data.getString("Bio")));

        // null when the profile had no picture.
        if(image != null) {
            bioAndPic.setDrawable(image);
        }

        TextView nameTV = (TextView) view.findViewById(R.id.superintendent_name);
        nameTV.setText(data.getString("Name"));

        // ADDRESS

        // handle address

        TextView addressTV = (TextView) view.findViewById(R.id.address);
        String addressString = data.getString("OfficeAddress");

        // Each contact block keeps one rule. An empty value hides the view and clears its flag. A
        // present value shows it and sets the flag, and becomes a link-coloured clickable only
        // when the device reports the feature; otherwise it is plain text with no listener.
        if(LighthouseUI.isNotNullOrEmptyString(addressString)) {
            showMap = true;
            addressTV.setText(
                    LighthouseUI.getDisplayableString(addressString));
            addressTV.setVisibility(View.VISIBLE);

            if(lhapp.getDeviceConfiguration().isMapAvailable()) {
                addressTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleMap();
                    }
                });
                addressTV.setTextColor(getResources().getColor(R.color.link_color));
            } else {
                addressTV.setTextColor(getResources().getColor(R.color.text_color));
            }
        } else {
            // hide and stop this from being displayed in the action bar
            showMap = false;
            addressTV.setVisibility(View.GONE);
        }


        // HOURS

        // handle hours

        TextView hoursLabel = (TextView) view.findViewById(R.id.office_hours_label);
        TextView hoursTV = (TextView) view.findViewById(R.id.office_hours);
        // Hours have no action and no flag; the label is hidden along with the value so no empty
        // heading remains.
        String hoursString = data.getString("OfficeHours");

        if(LighthouseUI.isNotNullOrEmptyString(hoursString)) {
            hoursTV.setText(
                    LighthouseUI.getDisplayableString(hoursString));
            hoursTV.setVisibility(View.VISIBLE);
            hoursLabel.setVisibility(View.VISIBLE);
        } else {
            hoursTV.setVisibility(View.GONE);
            hoursLabel.setVisibility(View.GONE);
        }


        // MAIL
        TextView emailTV = (TextView) view.findViewById(R.id.email_text_view);
        String emailString = data.getString("Email");
        if(LighthouseUI.isNotNullOrEmptyString(emailString)) {
            showMail = true;
            emailTV.setText(
                    LighthouseUI.getDisplayableString(emailString));
            emailTV.setVisibility(View.VISIBLE);

            if(lhapp.getDeviceConfiguration().isMailAvailable()) {
                emailTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleMail();
                    }
                });
                emailTV.setTextColor(getResources().getColor(R.color.link_color));
            } else {
                emailTV.setTextColor(getResources().getColor(R.color.text_color));
            }
        } else {
            showMail = false;
            emailTV.setVisibility(View.GONE);
        }

        // PHONE
        TextView phoneTV = (TextView) view.findViewById(R.id.phone_text_view);
        String phoneString = data.getString("Phone");
        if(LighthouseUI.isNotNullOrEmptyString(phoneString)) {
            showCall = true;
            phoneTV.setText(
                    LighthouseUI.getDisplayableString(phoneString));
            phoneTV.setVisibility(View.VISIBLE);

            if(lhapp.getDeviceConfiguration().isPhoneAvailable()) {
                phoneTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handlePhone();
                    }
                });

                phoneTV.setTextColor(getResources().getColor(R.color.link_color));
            } else {
                phoneTV.setTextColor(getResources().getColor(R.color.text_color));
            }

        } else {
            showCall = false;
            phoneTV.setVisibility(View.GONE);
        }

        /**
         * open facebook
         */
        ImageView facebookIV = (ImageView) this.view.findViewById(R.id.facebook);
        // Social icons have no action bar flag: each shows only when its value is non-empty and
        // the device reports the matching feature, and is hidden in every other case.
        if(LighthouseUI.isNotNullOrEmptyString(this.data.getString(
                "Facebook"))){

            if(lhapp.getDeviceConfiguration().isFacebookAvailable()) {
                facebookIV.setVisibility(View.VISIBLE);
                facebookIV.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleFacebook();
                    }
                });
            } else {
                facebookIV.setVisibility(View.GONE);
            }

        } else {
            facebookIV.setVisibility(View.GONE);
        }

        /**
         * open twitter
         */
        ImageView twitterIV = (ImageView) this.view.findViewById(R.id.twitter);
        if(LighthouseUI.isNotNullOrEmptyString(this.data.getString(
                "Twitter"))){

            if(lhapp.getDeviceConfiguration().isTwitterAvailable()) {
                twitterIV.setVisibility(View.VISIBLE);
                twitterIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleTwitter();
                    }
                });
            } else {
                twitterIV.setVisibility(View.GONE);
            }

        } else {
            twitterIV.setVisibility(View.GONE);
        }

        /**
         * open youtube
         */
        ImageView youtubeIV = (ImageView) this.view.findViewById(R.id.youtube);
        if(LighthouseUI.isNotNullOrEmptyString(this.data.getString(
                "Youtube"))){

            if(lhapp.getDeviceConfiguration().isYoutubeAvailable()) {
                youtubeIV.setVisibility(View.VISIBLE);
                youtubeIV.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleYouTube();
                    }
                });
            } else {
                youtubeIV.setVisibility(View.GONE);
            }

        } else {
            youtubeIV.setVisibility(View.GONE);
        }

        // Runs after all three flags are settled, so the action bar matches what the screen shows.
        showActivityIcons();

        // Runs only after every field was read. onPostExecute hides it first as well, so a failed
        // read does not leave it showing.
        this.getTabsActivity().hideProgressBar();


    }





    /**
     * Get the dialog when you want to visit the youtube page
     */
    private class youtubeYesClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            try {
                // The link comes from the parent tab's current location data, not from this
                // fragment's data, and the parent is cast to TabFragment. Any failure, such as a
                // missing key or no app able to take the Intent, is only logged.
                TabFragment parent = (TabFragment) ProfileDetailsFragment.this.getParentFragment();
                String uri = parent.getCurrentLocationData().getString("YouTube");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                ProfileDetailsFragment.this.getActivity().startActivity(intent);


            } catch (Exception e) {
                Log.e("!!!!!", e.toString());
            }
        }
    }

    /**
     * Get the dialog when you want to go to twitter
     */
    private class twitterYesClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            try {
                TabFragment parent = (TabFragment) ProfileDetailsFragment.this.getParentFragment();
                String id = parent.getCurrentLocationData().getString("Twitter").replace("www.","").
                        replace("https://twitter.com/", "").replace("http://twitter.com/","");
                String uri = "twitter://user?screen_name=" + id;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                ProfileDetailsFragment.this.getActivity().startActivity(intent);

            } catch (Exception e) {
                Log.e("!!!!!", e.toString());
            }
        }
    }

    /**
     * Get the dialog when you want to go to a facebook page
     */
    private class facebookYesClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            try {
                TabFragment parent = (TabFragment) ProfileDetailsFragment.this.getParentFragment();
                String fbId = parent.getCurrentLocationData().getString("Facebook").replace("www.","").
                        replace("https://facebook.com/", "").replace("http://facebook.com/","");
                String uri = "fb://profile/" + fbId;
                Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                ProfileDetailsFragment.this.getActivity().startActivity(fb);

            } catch (Exception e) {
                Log.e("!!!!!", e.toString());
            }
        }
    }

    /**
     * Get the dialog when you want to go to a map activity
     */
    private class mapYesClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            try {
                String arg = data.getString("OfficeAddress");
                // A geo URI at 0,0 with a q parameter asks the map app to search for the text
                // rather than open a fixed point; "1 Main St" becomes geo:0,0?q=1%20Main%20St.
                final Uri location = Uri.parse("geo:0,0?q=" + Uri.encode(arg));
                Intent intent = new Intent(Intent.ACTION_VIEW, location);
                startActivity(intent);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Get the dialog when you want to send an email
     */
    private class mailYesClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            try {
                String email = data.getString("Email");
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                // EXTRA_EMAIL takes a String array of recipients, so the single address is wrapped
                // in one.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                getActivity().startActivity(emailIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Class that will connect to the api and get the profile data.
     */
    private class UpdateProfileInfo
            extends AsyncTask<Activity, Integer, JSONArray>
    {
        // Kept from the start: Back may close this screen before the answer comes.
        private final TabsActivity tabsActivity = getTabsActivity();

        @Override
        protected JSONArray doInBackground(Activity... activities) {
            // Runs off the main thread; url must already be set. activities[0] is the tabs
            // activity handed to execute.
            return RestClient.get(ProfileDetailsFragment.this.url, activities[0]);
        }
        @Override
        protected void onPostExecute(JSONArray result) {

            // A null result throws inside this try and is only printed. An empty array updates
            // nothing. The progress bar is hidden first, whatever the answer.
            try {
                tabsActivity.hideProgressBar();
                // updated profile info
                if(result.length() > 0) {
                    // Only the first element is used; any further objects in the array are
                    // ignored.
                    ProfileDetailsFragment.this.data = result.getJSONObject(0);

                    // When present, the image string is decoded into a drawable and the key is
                    // dropped, so a later redraw from onCreateView takes the picture from image
                    // instead of decoding it again.
                    if(LighthouseUI.isNotNullOrEmptyString(data.getString("Image"))) {
                        // set image
                        Bitmap bmp = ImageTools.parseBitmapFromAPI(data.getString("Image"));
                        BitmapDrawable drawable = new BitmapDrawable(getTabsActivity().getResources(), bmp);
                        ProfileDetailsFragment.this.image = drawable;
                        ProfileDetailsFragment.this.data.remove("Image");
                    }


                    updateViews();
                }

            } catch(Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Shows the correct action icons in the action bar
     */
    void showActivityIcons() {
        // Phone, map and mail icons need both their flag (a non-empty field) and the device
        // feature. Browse, contact and calendar are always hidden on this screen.
        LighthouseApp lhapp = ((LighthouseApp) getTabsActivity().getApplication());
        this.getTabsActivity().setActionBarPhoneVisible(showCall && lhapp.getDeviceConfiguration().isPhoneAvailable());
        this.getTabsActivity().setActionBarBrowseVisible(false);
        this.getTabsActivity().setActionBarMapVisible(showMap && lhapp.getDeviceConfiguration().isMapAvailable());
        this.getTabsActivity().setActionBarContactVisible(false);
        this.getTabsActivity().setActionBarMailVisible(showMail && lhapp.getDeviceConfiguration().isMailAvailable());
        this.getTabsActivity().setActionBarCalendarVisible(false);
        this.getTabsActivity().refreshMenu();
    }

    /**
     * Get the dialog when you want to make a phone call
     */
    private class phoneYesClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            try {
                String arg = data.getString("Phone");
                final Uri number = Uri.parse("tel:" + arg);
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                final Intent intent = new Intent(Intent.ACTION_DIAL, number);
                startActivity(intent);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

}
