/*
 * Shows an about page in a WebView, built from an HTML file in the app assets and themed for day
 * or night, with links that open outside the WebView. onViewCreated picks the theme through
 * getCurrentTheme and sets the WebView background to match. It then passes a day flag to
 * loadContent, which reads the file and fills the theme placeholders. The fragment also supplies
 * the action bar title to MainActivity and asks for it to be refreshed on each resume.
 */
package com.lanvilia.android.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvilia.android.R;
import com.lanvilia.android.activity.MainActivity;
import com.lanvilia.android.util.Settings;
import com.belvadex.library.ga.GAUtils;
import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectView;
import com.belvadex.library.utils.IntentUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

public class InfoFragment extends BaseFragment implements MainActivity.ActionBarTitleConfigurer {

    public static final String TAG = InfoFragment.class.getSimpleName();

    /**
     * Used only after Injector.inject in onViewCreated.
     */
    @InjectView(R.id.webview)
    WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Injector.inject(this, view);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
            // Returning true means the WebView never navigates by itself: every link becomes an
            // Intent from IntentUtils.openUrl, and if building or starting it throws, the tap does
            // nothing.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Intent intent = IntentUtils.openUrl(url);
                    startActivity(intent);
                } catch (Exception e) {
                }
                return true;
            }
        });

        boolean dayTheme = false;
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The background uses the row background colour of the same theme that loadContent applies
        // to the HTML.
        if(getCurrentTheme() == R.style.DayTheme){
            dayTheme = true;
            webView.setBackgroundColor(getResources().getColor(R.color.row_background_day));
        } else {
            webView.setBackgroundColor(getResources().getColor(R.color.row_background_night));
        }
        String html = loadContent(dayTheme);

        // The asset base URL lets relative images, stylesheets or links in the HTML resolve
        // against files in the assets folder.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");
    }

    private int getCurrentTheme() {

        int theme;
        // A value of -1 from Settings.getUserTheme means no stored choice, and the clock decides
        // instead.
        if(Settings.getUserTheme() != -1){
            theme = Settings.getUserTheme();
        } else {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY );
            // Night covers hours 0 to 7 and 21 to 23: at 7 the result is NightTheme, at 8 and at
            // 20 it is DayTheme, and at 21 it is NightTheme again.
            if(hour < 8 || hour > 20)
                theme = R.style.NightTheme;
            else
                theme = R.style.DayTheme;
        }
        return theme;
    }

    private String loadContent(boolean dayTheme){

        BufferedReader reader = null;
        String html = "";
        String fileName = "about/about.html";
        try {
            // Opens about/about.html from the assets and decodes it as UTF-8.
            reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open(fileName), "UTF-8"));

            String line = reader.readLine();
            while (line != null) {
                // Lines are joined without line breaks, so the resulting HTML is a single line.
                html += line;
                line = reader.readLine();
            }

        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        // Reached even when reading failed; whatever was read, possibly nothing, is still themed
        // and returned.
        if(dayTheme){
            // replaceAll takes a regular expression, hence the escaped braces; every {{theme}}
            // becomes day or night.
            html = html.replaceAll("\\{\\{theme\\}\\}","day");
            // The XOR clears an opaque alpha byte: 0xff333333 becomes 0x333333, which is written
            // as 333333 in place of {{textColor}}.
            html = html.replaceAll("\\{\\{textColor\\}\\}",Integer.toHexString(getResources().getColor(R.color.text_primary_color_day) ^ 0xff000000));
        } else {
            html = html.replaceAll("\\{\\{theme\\}\\}","night");
            html = html.replaceAll("\\{\\{textColor\\}\\}",Integer.toHexString(getResources().getColor(R.color.text_primary_color_night) ^ 0xff000000));
        }

        return html;
    }

    //--------------------------------------------------------------------------------------------
    // ActionBarTitleConfigurer Methods
    //--------------------------------------------------------------------------------------------

    @Override
    public String getTitle() {
        // Read by MainActivity through ActionBarTitleConfigurer when it updates the action bar
        // title.
        return getString(R.string.menu_info);
    }

    //--------------------------------------------------------------------------------------------
    // Activity Flow Methods
    //--------------------------------------------------------------------------------------------

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.sendScreenName("About");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a MainActivity host offers updateActionBarTitle; calling it on each resume restores
        // this screen's title when the user returns to it.
        if(getActivity() instanceof MainActivity){
            ((MainActivity)getActivity()).updateActionBarTitle();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtils.sendScreenName(null);
    }


}
