package com.alrelor.suara.burung.perkutut.mp3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Set toolbar as the activity's action bar
            setSupportActionBar(toolbar);
        }

        // getSupportActionBar() returns null when no toolbar was installed and the theme supplies
        // no action bar; in that case all of the action bar setup below is skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.a();

            actionBar.c(false);
            actionBar.b();
            actionBar.a(true);
            actionBar.b(true);
            actionBar.a(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null) {
            // The version string resource is parsed as HTML, so markup in the formatted result
            // renders as styling; AppUtils supplies the version number.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getAppVersionNumber(this))));
        }

        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The name is wrapped in bold tags before HTML parsing, and the view is set visible
            // explicitly, whatever its default in the layout.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView appBuild = (TextView) findViewById(R.id.build_version);
        if (appBuild != null) {
            // Unlike the version and developer lines, the build string is set as plain text,
            // without HTML parsing.
            appBuild.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
        }

        TextView appCopyright = (TextView) findViewById(R.id.copyright);
        if (appCopyright != null) {
            String thisYear = "2017";
            appCopyright.setText(getString(R.string.about_dialog_copyright, thisYear));
        }

        View analyticsSection = findViewById(R.id.analytics_notice);
        if (analyticsSection != null) {
            analyticsSection.setVisibility(View.GONE);
        }

        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        View relatedApps = findViewById(R.id.about_andromo);
        if (relatedApps != null) {
            relatedApps.setVisibility(View.GONE);
        }

        View logoImage = findViewById(R.id.andromo_logo);
        if (logoImage != null) {
            logoImage.setVisibility( View.GONE);
        }

        View bannerImage = findViewById(R.id.andromo_banner);
        if (bannerImage != null) {
            bannerImage.setVisibility(View.GONE);
        }

        TextView textCustom = (TextView) findViewById(R.id.custom_text);
        if (textCustom != null) {
            textCustom.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // android.R.id.home is the action bar's home/up button; the event is still passed to the
        // superclass after finish().
        if (itemId == android.R.id.home) {

            //  Exit activity
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

}
