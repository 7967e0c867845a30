/*
 * Main screen of a three-station radio player that drives a bound PlayerService. Tapping a station
 * either hands its stream URL to the service, resumes it, or pauses and deselects it, and the
 * toggle button does the same for the last loaded station. _currentRadioActivity holds the station
 * shown as selected, and _loadedRadioActivity holds the one whose stream the service last
 * received. PlayerService reports loading through EventBus start and stop events, which show the
 * loading overlay, set _isLoading to block taps and switch the equalizer. The activity also loads
 * a banner ad and opens station links in a browser.
 */
package com.velrato.CrimeaRadio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.velrato.CrimeaRadio.Events.StartStreamLoadingEvent;
import com.velrato.CrimeaRadio.Events.StopStreamLoadingEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppCompatActivity {

    /**
     * While this is false, onCreate builds the ad request in its second branch, with only the
     * emulator as a test device.
     */
    private boolean _isDebugMode = false;

    private EventBus _eventBus = EventBus.getDefault();
    private AdView _mAdView;
    private AdRequest _adRequest;

    public enum RadioActivity {
        kRadioActivityNone,
        kRadioActivityMore,
        kRadioActivityKrim,
        kRadioActivityTo4ka
    }

    private View _loading,
                 _radioMoreRows,
                 _radioKrimRows,
                 _radioTo4kaRows;
    private TextView _currentRadio;
    private ImageButton _radioStatusButton;
    private EqualizerView _equalizer;

    /**
     * These two differ after the user deselects a station: the current station becomes
     * kRadioActivityNone while the loaded one keeps the station, so a later tap resumes it without
     * reloading.
     */
    private RadioActivity _currentRadioActivity,
                          _loadedRadioActivity;

    /**
     * True from StartStreamLoadingEvent until StopStreamLoadingEvent; every tap handler returns
     * early while it is set.
     */
    private boolean _isLoading = false;

    //Service work
    private PlayerService _service;
    /**
     * Becomes true only once onServiceConnected has delivered _service; until then, station taps
     * that would load or resume do nothing.
     */
    private boolean _isServiceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        _loading = findViewById(R.id.loading);
        _radioMoreRows = findViewById(R.id.radioMoreRows);
        _radioKrimRows = findViewById(R.id.radioKrimRows);
        _radioTo4kaRows = findViewById(R.id.radioTo4kaRows);
        _currentRadio = findViewById(R.id.currentRadio);
        _radioStatusButton = findViewById(R.id.radioStatusButton);
        _equalizer = findViewById(R.id.equalizer);

        ProgressBar progressBar = findViewById(R.id.progressBar);
        // MULTIPLY tints the spinner drawable with the description colour.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.radioDescriptionColor),
                PorterDuff.Mode.MULTIPLY);


        _mAdView = findViewById(R.id.view);
        if ( _isDebugMode ) {
            _adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("0C7918C19B279E47AADB1F348F0A5FF4")
                    .addTestDevice("67DC6EAFC8E5D2ED0976E7004A38BDB7")
                    .addTestDevice("2772693B4F1FCB67A985E8A845C8FD99")
                    .addTestDevice("2190005F338E232003819E0BFD2FE790")
                    .addTestDevice("210267CAC8021ECA131C206FE5541C4E")
                    .addTestDevice("7875B1A2633A8CF9C01DBA60D5D57066")
                    .addTestDevice("C1095BD20464B6EF74C43711E6F57029")
                    .build();
        }
        else {
            _adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

        }
        // A second load is skipped if the ad view is already fetching one.
        if ( !_mAdView.isLoading() ) {
            _mAdView.loadAd(_adRequest);
        }

        // Starts with nothing selected or loaded: all rows hidden, the play icon shown and an
        // empty title.
        setRadioActivity(RadioActivity.kRadioActivityNone);
        _loadedRadioActivity = RadioActivity.kRadioActivityNone;

        // Bind PlayerService
        Intent intent = new Intent(this, PlayerService.class);
        // Binding is asynchronous, and _service is set later in onServiceConnected.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Registers the two @Subscribe handlers below; they are unregistered in onDestroy.
        _eventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The ad view follows the activity lifecycle through pause, resume and destroy.
        _mAdView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        _mAdView.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _mAdView.destroy();
        // bindService was called in onCreate, so the connection is released even if it never
        // arrived or was lost.
        unbindService(mConnection);
        _isServiceBound = false;
        _eventBus.unregister(this);
    }

    //ServiceConnection for PlayerService
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The cast holds because PlayerService.onBind returns its PlayerBinder.
            PlayerService.PlayerBinder b = (PlayerService.PlayerBinder) binder;
            _service = b.getService();
            _isServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // _service keeps its old reference, so only this flag stops later play, pause and load
            // calls.
            _isServiceBound = false;
        }
    };

    @Subscribe
    public void onEvent(StartStreamLoadingEvent event_) {
        // The equalizer switches to flat heights while the stream loads.
        _loading.setVisibility(View.VISIBLE);
        _isLoading = true;
        _equalizer.isEqualizerActive = false;
    }

    /**
     * Posted after the new stream is prepared and started, or has failed and been released.
     * playRadio turns the equalizer on and repeats the start already made in onPrepared.
     */
    @Subscribe
    public void onEvent(StopStreamLoadingEvent event_) {
        _loading.setVisibility(View.GONE);
        _isLoading = false;
        _equalizer.isEqualizerActive = true;
        playRadio();
    }

    /**
     * The equalizer is turned off even when the service is not bound.
     */
    private void pauseRadio() {
        if (_isServiceBound) {
            _service.pause();
        }
        _equalizer.isEqualizerActive = false;
    }

    private void playRadio() {
        if (_isServiceBound) {
            _service.play();
        }
        _equalizer.isEqualizerActive = true;
    }

    /**
     * Reselects the station in _currentRadioActivity through its tap handler. The field is cleared
     * first so that the handler does not see its own station as selected, which would make it
     * pause and deselect. For example, with Krim loaded and deselected, onToggleButton sets the
     * current station to Krim and this method clears it. onRadioKrim then finds Krim loaded, calls
     * playRadio and selects Krim again.
     */
    private void performChangeRadio() {
        RadioActivity newRadioActivity = _currentRadioActivity;

        //Stop all
        _currentRadioActivity = RadioActivity.kRadioActivityNone;

        if (newRadioActivity == RadioActivity.kRadioActivityMore) {
            onRadioMore(findViewById(R.id.radioMore));
        }
        else if (newRadioActivity == RadioActivity.kRadioActivityKrim) {
            onRadioKrim(findViewById(R.id.radioKrim));
        }
        else if (newRadioActivity == RadioActivity.kRadioActivityTo4ka) {
            onRadioTo4ka(findViewById(R.id.radioTo4ka));
        }
    }

    /**
     * Stores the selection and updates the screen to match, without touching the service.
     * kRadioActivityNone hides all station rows and shows the play icon with an empty title; each
     * station shows only its own rows, the pause icon and its title.
     */
    private void setRadioActivity(RadioActivity activity_) {
        _currentRadioActivity = activity_;

        if (activity_ == RadioActivity.kRadioActivityNone) {
            _radioMoreRows.setVisibility(View.GONE);
            _radioKrimRows.setVisibility(View.GONE);
            _radioTo4kaRows.setVisibility(View.GONE);
            _radioStatusButton.setImageResource(R.drawable.play_button);
            _currentRadio.setText(R.string.empty_string);
        }
        else if (activity_ == RadioActivity.kRadioActivityMore) {
            _radioMoreRows.setVisibility(View.VISIBLE);
            _radioKrimRows.setVisibility(View.GONE);
            _radioTo4kaRows.setVisibility(View.GONE);
            _radioStatusButton.setImageResource(R.drawable.pause_button);
            _currentRadio.setText(R.string.radioMoreTitle);
        }
        else if (activity_ == RadioActivity.kRadioActivityKrim) {
            _radioMoreRows.setVisibility(View.GONE);
            _radioKrimRows.setVisibility(View.VISIBLE);
            _radioTo4kaRows.setVisibility(View.GONE);
            _radioStatusButton.setImageResource(R.drawable.pause_button);
            _currentRadio.setText(R.string.radioKrimTitle);
        }
        else if (activity_ == RadioActivity.kRadioActivityTo4ka) {
            _radioMoreRows.setVisibility(View.GONE);
            _radioKrimRows.setVisibility(View.GONE);
            _radioTo4kaRows.setVisibility(View.VISIBLE);
            _radioStatusButton.setImageResource(R.drawable.pause_button);
            _currentRadio.setText(R.string.radioTo4kaTitle);
        }
    }

    /**
     * Tapping the selected station pauses and deselects it. Tapping another station loads its
     * stream, or resumes it if it is the loaded one; that is skipped until the service is bound.
     */
    public void onRadioMore(View view_) {
        if (!_isLoading) {
            if (_currentRadioActivity == RadioActivity.kRadioActivityMore) {
                pauseRadio();
                setRadioActivity(RadioActivity.kRadioActivityNone);
            } else if (_isServiceBound) {
                // A different station gets a new stream; the station that is already loaded is
                // only resumed.
                if (_loadedRadioActivity != RadioActivity.kRadioActivityMore) {
                    // Under EventBus's default posting mode, the start event is handled on this
                    // thread before setDataSource returns, so _isLoading is already true and
                    // blocks taps until the stop event.
                    _service.setDataSource(getResources().getString(R.string.kRadioMoreStreamURL));
                } else {
                    playRadio();
                }

                setRadioActivity(RadioActivity.kRadioActivityMore);
                // Recorded at once, before the stream is prepared.
                _loadedRadioActivity = RadioActivity.kRadioActivityMore;
            }
        }
    }

    /**
     * Same flow as onRadioMore, for the Krim station and its stream URL.
     */
    public void onRadioKrim(View view_) {
        if (!_isLoading) {
            if (_currentRadioActivity == RadioActivity.kRadioActivityKrim) {
                pauseRadio();
                setRadioActivity(RadioActivity.kRadioActivityNone);
            } else if (_isServiceBound) {
                if (_loadedRadioActivity != RadioActivity.kRadioActivityKrim) {
                    _service.setDataSource(getResources().getString(R.string.kRadioKrimStreamURL));
                } else {
                    playRadio();
                }

                setRadioActivity(RadioActivity.kRadioActivityKrim);
                _loadedRadioActivity = RadioActivity.kRadioActivityKrim;
            }
        }
    }

    /**
     * Same flow as onRadioMore, for the To4ka station and its stream URL.
     */
    public void onRadioTo4ka(View view_) {
        if (!_isLoading) {
            if (_currentRadioActivity == RadioActivity.kRadioActivityTo4ka) {
                pauseRadio();
                setRadioActivity(RadioActivity.kRadioActivityNone);
            } else if (_isServiceBound) {
                if (_loadedRadioActivity != RadioActivity.kRadioActivityTo4ka) {
                    _service.setDataSource(getResources().getString(R.string.kRadioTo4kaStreamURL));
                } else {
                    playRadio();
                }

                setRadioActivity(RadioActivity.kRadioActivityTo4ka);
                _loadedRadioActivity = RadioActivity.kRadioActivityTo4ka;
            }
        }
    }

    /**
     * Opens the station's social link with an ACTION_VIEW intent; like the other link handlers, it
     * does nothing while a stream is loading.
     */
    public void onRadioSocialTo4ka(View view_) {
        if (!_isLoading) {
            Uri uriUrl = Uri.parse(getString(R.string.kRadioTo4kaSocialURL));
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        }
    }

    public void onRadioSocialMore(View view_) {
        if (!_isLoading) {
            Uri uriUrl = Uri.parse(getString(R.string.kRadioMoreSocialURL));
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        }
    }

    public void onRadioSocialKrim(View view_) {
        if (!_isLoading) {
            Uri uriUrl = Uri.parse(getString(R.string.kRadioKrimSocialURL));
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        }
    }

    public void onVelrato(View view_) {
        if (!_isLoading) {
            Uri uriUrl = Uri.parse(getString(R.string.kVelratoURL));
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        }
    }

    /**
     * Acts on the last loaded station in three cases. If nothing is loaded, it starts More as the
     * default. If a stream is playing, it pauses it and shows the play icon. Otherwise it resumes
     * playback and selects the station again if it had been deselected.
     */
    public void onToggleButton(View view_) {
        if (!_isLoading) {
            if (_loadedRadioActivity == RadioActivity.kRadioActivityNone) {
                // Cleared so that onRadioMore takes its load branch instead of deselecting.
                _currentRadioActivity = RadioActivity.kRadioActivityNone;
                onRadioMore(findViewById(R.id.radioMore));
            } else if (_service.isPlaying()) {
                // The selection is left as it is, so the station rows stay shown while paused.
                pauseRadio();
                _radioStatusButton.setImageResource(R.drawable.play_button);
            } else {
                playRadio();

                // True only after a tap on the selected station has deselected it;
                // performChangeRadio then runs that station's handler, which calls playRadio a
                // second time.
                if (_currentRadioActivity == RadioActivity.kRadioActivityNone &&
                        _loadedRadioActivity != RadioActivity.kRadioActivityNone) {
                    _currentRadioActivity = _loadedRadioActivity;
                    performChangeRadio();
                }
                _radioStatusButton.setImageResource(R.drawable.pause_button);
            }
        }
    }
}
