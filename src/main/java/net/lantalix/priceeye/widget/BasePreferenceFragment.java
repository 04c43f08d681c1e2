/*
 * Hosts a preference screen inside a support Fragment. onCreate builds the PreferenceManager,
 * addPreferencesFromResource inflates a screen through it, and the screen is bound to the ListView
 * made in onCreateView. Binding happens at once if the list exists, or otherwise in
 * onActivityCreated. onStop and onDestroy forward the activity's stop and destroy to the manager
 * through call. Every reflective failure is rethrown as IllegalStateException, so a missing hidden
 * member fails loudly at that step.
 */
package net.lantalix.priceeye.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Method;

/**
 * A support Fragment showing a preference screen in a ListView. PreferenceManager inflates and
 * binds it; its constructor and methods used here are hidden, so they are reached by reflection.
 */
public class BasePreferenceFragment extends Fragment {

    /**
     * Built in onCreate, so addPreferencesFromResource must not be called before onCreate has run.
     */
    private PreferenceManager preferenceManager;
    /**
     * Null until addPreferencesFromResource runs; after that, the current screen is passed back as
     * the root argument of each later inflation.
     */
    private PreferenceScreen preferenceScreen;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            preferenceManager = PreferenceManager.class
                    .getDeclaredConstructor(Activity.class, int.class).newInstance(getActivity(), 100);
        } catch (ReflectiveOperationException e) {
            // A hidden constructor that cannot be found or called stops the fragment here instead
            // of leaving the manager null.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        // SettingsTest's tap finds the list by this id.
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Covers a screen inflated before the list existed, when addPreferencesFromResource could
        // not bind it.
        if (preferenceScreen != null) {
            preferenceScreen.bind(listView);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        call("dispatchActivityStop");
    }

    @Override
    public void onDestroyView() {
        // Once the list is dropped, a screen added later is only inflated; it gets bound by the
        // next onActivityCreated.
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        call("dispatchActivityDestroy");
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public void addPreferencesFromResource(int preferencesResId) {
        try {
            // getMethod only finds public methods, unlike call's getDeclaredMethod with
            // setAccessible.
            preferenceScreen = (PreferenceScreen) PreferenceManager.class
                    .getMethod("inflateFromResource", Context.class, int.class,
                            PreferenceScreen.class)
                    .invoke(preferenceManager, getActivity(), preferencesResId, preferenceScreen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (listView != null) {
            preferenceScreen.bind(listView);
        }
    }

    public Preference findPreference(CharSequence key) {
        // Null before any screen is added, rather than failing.
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    private void call(String name) {
        try {
            // No parameter types are given, so the named method must take no arguments;
            // setAccessible lets a non-public one be invoked.
            Method method = PreferenceManager.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(preferenceManager);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
