/*
 * Builds the home screen from five buttons. Four of them open another screen through the host
 * activity's showFragment, each click creating a fresh fragment instance. The fifth hands the site
 * address from resources to any app that views URIs. After the buttons are wired, bindView sets up
 * the subscription advert from the activity's subscription state: subscribers never see it, and
 * for everyone else it opens the subscription dialog.
 */
package org.dorrivo.hunter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.dorrivo.hunter.ui.BackStackFragment;
import org.dorrivo.hunter.ui.BaseFragment;
import org.dorrivo.relichunter.R;

public class HomeFragment extends BaseFragment implements BackStackFragment {

    @Override
    public void bindView(final View view) {
        // A null view is ignored, so the method can be called before a view exists without
        // failing.
        if (view == null) return;

        TextView subscribeAdvert = (TextView)view.findViewById(R.id.subscribe_advert);
        if (this.activity.hasActiveSubscription()) {
            // INVISIBLE rather than GONE keeps the advert's space in the layout, so the rest of
            // the screen keeps its position.
            subscribeAdvert.setVisibility(View.INVISIBLE);
        } else {
            subscribeAdvert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view passed in to bindView, not the clicked view, is what the dialog
                    // receives.
                    activity.showSubscriptionDialog(view);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        if (getActionBar() != null) {
            getActionBar().setTitle(getString(R.string.app_name));
            // Show the toolbar
            getActionBar().hide();
        }

        // Setup buttons.
        Button findListButton = (Button) v.findViewById(R.id.button_finds);
        findListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(new MarkerListFragment());
            }
        });

        Button findMapButton = (Button) v.findViewById(R.id.button_map);
        findMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(new MarkerMapFragment());
            }
        });

        Button findRadarButton = (Button) v.findViewById(R.id.button_radar);
        findRadarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(new RadarFragment());
            }
        });

        Button helpUrlButton = (Button) v.findViewById(R.id.button_help);
        helpUrlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with the URI parsed from the app_www string lets the system pick
                // which app opens the address.
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(HomeFragment.this.getString(R.string.app_www)));
                startActivity(intent);
            }
        });

        Button settingsButton = (Button) v.findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(new SettingsFragment());
            }
        });

        // Runs last, so the advert is bound on the freshly inflated view before that view is
        // returned.
        bindView(v);

        return v;
    }
}
