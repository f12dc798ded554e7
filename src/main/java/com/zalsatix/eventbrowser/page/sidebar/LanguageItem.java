/*
 * Provides the sidebar row for switching the app language, with an inline accordion that lists
 * each language code from the settings. A click toggles the accordion. LanguagesAdapter fills the
 * clicked row's inner_list_view with one child per code, and the next click empties it, using the
 * layout's tag as the open marker. Choosing a language stores its code, deletes the cached tree
 * and configuration, and restarts at the splash activity in a cleared task.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.model.Settings;

import java.util.Locale;

public class LanguageItem extends SideBarItem {

    /**
     * Created in the constructor through an overridable method, before settings is assigned. The
     * adapter reads settings only when its methods run later.
     */
    private LanguagesAdapter languagesAdapter;
    private Settings settings;

    public LanguageItem(PageActivity pageActivity, Settings settings, int backgroundColor, int fontColor){
        super(pageActivity, backgroundColor, fontColor);
        this.languagesAdapter = getLanguagesAdapter();

        this.settings = settings;
    }

    /**
     * Protected hook for subclasses to supply their own adapter. It runs during construction, so
     * an override cannot rely on settings being set yet.
     */
    protected LanguagesAdapter getLanguagesAdapter(){
        return new LanguagesAdapter();
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) pageActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.drawer_list_item, null);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        applyColorFilter(icon);

        TextView title = (TextView) view.findViewById(R.id.title);
        icon.setImageResource(R.drawable.language);
        title.setText(R.string.language);

        view.setBackgroundColor(backgroundColor);
        title.setTextColor(fontColor);

        if (typeface != null)
            title.setTypeface(typeface);

        return view;
    }

    @Override
    public void onClick(View v) {
        // If the clicked row has no inner_list_view, findViewById gives null and setLinearLayout
        // only closes any open accordion.
        LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.inner_list_view);
        languagesAdapter.setLinearLayout(linearLayout);
    }

    public class LanguagesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * Layout currently filled by this adapter, or null when the accordion is closed.
         */
        protected LinearLayout accordion;


        @Override
        public int getCount() {
            // Count and items are read from the settings list on every call, so they follow its
            // current contents.
            return settings.getLanguageCodes().size();
        }

        @Override
        public Object getItem(int position) {
            return settings.getLanguageCodes().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) pageActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.drawer_list_item, null);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            String languageString = settings.getLanguageCodes().get(position);
            // Each code becomes a Locale shown in its own language; for example, de is displayed
            // as Deutsch and fr as français.
            Locale locale = new Locale (languageString);
            String titleString = locale.getDisplayLanguage(locale);

            // The code is stored in the view tag because onItemClick reads it from there rather
            // than from the position.
            convertView.setTag(languageString);
            title.setText(titleString);
            // INVISIBLE keeps the icon's space, so the language names line up with the other rows'
            // titles.
            icon.setVisibility(View.INVISIBLE);

            convertView.setBackgroundColor(backgroundColor);
            title.setTextColor(fontColor);

            if (typeface != null)
                title.setTypeface(typeface);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position and id are not used; the accordion rows call this with null and zeros.
            String languageCode = (String) view.getTag();
            chooseLanguage(languageCode);

            pageActivity.closeDrawers();
        }

        /**
         * Populates a linearLayout with the adapter data
         * Deletes the linear layout if this method is
         * called twice in a row.
         * @param linearLayout
         */
        protected void setLinearLayout(LinearLayout linearLayout) {

            // Check if setLinearLayout has been called twice in a row
            if (linearLayout == null || linearLayout.getTag() != null) {
                // A non-null tag marks a layout filled by an earlier call, so this call closes it
                // instead. A null layout also only closes the accordion.
                removeLinearLayout();
                return;
            }

            accordion = linearLayout;
            // Cleared first, so children left from an earlier fill do not remain.
            accordion.removeAllViews();
            for(int i = 0; i < this.getCount(); i++){
                // A null convertView makes getView inflate a new row for each language.
                final View item = this.getView(i, null, linearLayout);
                accordion.addView(item);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the tapped row so onItemClick can read its language tag.
                        onItemClick(null, v, 0, 0);
                    }
                });
            }
            // Sets the parent's height to wrap content so the clicked row grows to show the new
            // children; this needs the layout to have a parent with layout params.
            ViewGroup.LayoutParams params = ((View)linearLayout.getParent()).getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            ((View)linearLayout.getParent()).setLayoutParams(params);
            linearLayout.invalidate();
            linearLayout.requestLayout();
            accordion.setBackgroundColor(backgroundColor);
            // Any non-null tag marks the accordion as open; removeLinearLayout clears it.
            accordion.setTag("ALREADY SET");
        }

        /**
         * Removes all the views inside the linear layout
         * and destroys the reference inside the class.
         */
        public void removeLinearLayout(){
            // Returns at once when no accordion is open.
            if (accordion == null)
                return;
            accordion.removeAllViews();
            accordion.setTag(null);
            accordion = null;
            return;
        }


        public void chooseLanguage(String languageCode){
            IliApplication app = IliApplication.getInstance();
            // The new code is saved first; the cached tree and configuration are then deleted so
            // the restart does not reuse data from the old language.
            app.getPreferencesManager().setLanguageCode(languageCode);

            // Clear cache and configuration
            IliApplication.getInstance().deleteCacheTree();
            IliApplication.getInstance().deleteConfiguration();

            Intent intent = new Intent();
            intent.setClass(pageActivity, app.getDispatcher().getSplashActivityClass());
            // NEW_TASK with CLEAR_TASK clears the existing task, so the splash becomes its only
            // activity; finish also ends this page.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            pageActivity.startActivity(intent);
            pageActivity.finish();
        }
    }

}
