/*
 * Gives typed access to the debug_web_bridge layout, a ConstraintLayout holding ten buttons, a
 * text field, a seek bar and two text views, all under IDs named for player actions. Calls flow
 * from inflate to bind to the private constructor. bind checks the fourteen IDs in field order,
 * throws NullPointerException with the resource name of the first one that is absent, and only
 * then casts the root. ActivityMainBinding gets this type as its layoutDebug field by calling bind
 * on the included view, so the same checks apply when the main layout is bound.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

public final class DebugWebBridgeBinding implements ViewBinding {
    /**
     * Root of the inflated layout; it is not looked up by ID, so no public field refers to it and
     * getRoot is the only way to reach it.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * The ten Button fields only hold references; this class sets no listeners, so whatever each
     * button does is wired by the code that owns the binding.
     */
    @NonNull
    public final Button debugBtnPlayerCanSeek;

    @NonNull
    public final Button debugBtnPlayerGetLength;

    @NonNull
    public final Button debugBtnPlayerGetPosition;

    @NonNull
    public final Button debugBtnPlayerGetStatus;

    @NonNull
    public final Button debugBtnPlayerPause;

    @NonNull
    public final Button debugBtnPlayerPlay;

    @NonNull
    public final Button debugBtnPlayerPlayVideo;

    @NonNull
    public final Button debugBtnPlayerSeek;

    @NonNull
    public final Button debugBtnPlayerSkipSec;

    @NonNull
    public final Button debugBtnPlayerStop;

    /**
     * This class never reads or checks the field's text, so a caller that takes a number from it
     * gets whatever was typed, including an empty string.
     */
    @NonNull
    public final EditText debugEditPlayerSkipSec;

    @NonNull
    public final TextView debugHeaderPlayer;

    /**
     * Its range and progress are whatever the layout XML sets; bind only looks it up and does not
     * configure it.
     */
    @NonNull
    public final SeekBar debugSeekbarPlayerSeekto;

    @NonNull
    public final TextView debugTitle;

    /**
     * Private, so the only route to an instance is bind, after every argument has passed its null
     * check; because ten parameters share the Button type, swapping two of them in the call at the
     * end of bind would still compile and silently exchange those buttons.
     */
    private DebugWebBridgeBinding(
            @NonNull ConstraintLayout rootView, 
            @NonNull Button debugBtnPlayerCanSeek, 
            @NonNull Button debugBtnPlayerGetLength, 
            @NonNull Button debugBtnPlayerGetPosition, 
            @NonNull Button debugBtnPlayerGetStatus, 
            @NonNull Button debugBtnPlayerPause, 
            @NonNull Button debugBtnPlayerPlay, 
            @NonNull Button debugBtnPlayerPlayVideo, 
            @NonNull Button debugBtnPlayerSeek, 
            @NonNull Button debugBtnPlayerSkipSec, 
            @NonNull Button debugBtnPlayerStop, 
            @NonNull EditText debugEditPlayerSkipSec, 
            @NonNull TextView debugHeaderPlayer, 
            @NonNull SeekBar debugSeekbarPlayerSeekto, 
            @NonNull TextView debugTitle
    ) {
        this.rootView = rootView;
        this.debugBtnPlayerCanSeek = debugBtnPlayerCanSeek;
        this.debugBtnPlayerGetLength = debugBtnPlayerGetLength;
        this.debugBtnPlayerGetPosition = debugBtnPlayerGetPosition;
        this.debugBtnPlayerGetStatus = debugBtnPlayerGetStatus;
        this.debugBtnPlayerPause = debugBtnPlayerPause;
        this.debugBtnPlayerPlay = debugBtnPlayerPlay;
        this.debugBtnPlayerPlayVideo = debugBtnPlayerPlayVideo;
        this.debugBtnPlayerSeek = debugBtnPlayerSeek;
        this.debugBtnPlayerSkipSec = debugBtnPlayerSkipSec;
        this.debugBtnPlayerStop = debugBtnPlayerStop;
        this.debugEditPlayerSkipSec = debugEditPlayerSkipSec;
        this.debugHeaderPlayer = debugHeaderPlayer;
        this.debugSeekbarPlayerSeekto = debugSeekbarPlayerSeekto;
        this.debugTitle = debugTitle;
    }

    /**
     * Returns the narrower ConstraintLayout type, which the ViewBinding interface allows through a
     * covariant override.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Leaves the new root unattached; the caller must add getRoot() to a hierarchy itself.
     */
    @NonNull
    public static DebugWebBridgeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DebugWebBridgeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false in this call because LayoutInflater would otherwise return
        // the parent instead of the layout root, and bind must receive the layout root; parent is
        // still passed so that the root gets layout params that suit it.
        View root = inflater.inflate(R.layout.debug_web_bridge, parent, false);
        // Attaching by hand keeps the returned root unchanged; with attachToParent true a null
        // parent makes addView throw NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DebugWebBridgeBinding bind(@NonNull View rootView) {
        // Holds the ID currently being checked so that the message in each throw names exactly
        // that resource.
        int id;
        
        // Lookups run in field order and stop at the first missing view, so a layout lacking
        // several of these IDs reports only the earliest, starting with debug_btn_player_can_seek.
        id = R.id.debug_btn_player_can_seek;
        Button debugBtnPlayerCanSeek = rootView.findViewById(id);
        if (debugBtnPlayerCanSeek == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.debug_btn_player_get_length;
        Button debugBtnPlayerGetLength = rootView.findViewById(id);
        if (debugBtnPlayerGetLength == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.debug_btn_player_get_position;
        Button debugBtnPlayerGetPosition = rootView.findViewById(id);
        if (debugBtnPlayerGetPosition == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.debug_btn_player_get_status;
        Button debugBtnPlayerGetStatus = rootView.findViewById(id);
        if (debugBtnPlayerGetStatus == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.debug_btn_player_pause;
        Button debugBtnPlayerPause = rootView.findViewById(id);
        if (debugBtnPlayerPause == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.debug_btn_player_play;
        Button debugBtnPlayerPlay = rootView.findViewById(id);
        if (debugBtnPlayerPlay == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.debug_btn_player_play_video;
        Button debugBtnPlayerPlayVideo = rootView.findViewById(id);
        if (debugBtnPlayerPlayVideo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.debug_btn_player_seek;
        Button debugBtnPlayerSeek = rootView.findViewById(id);
        if (debugBtnPlayerSeek == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.debug_btn_player_skip_sec;
        Button debugBtnPlayerSkipSec = rootView.findViewById(id);
        if (debugBtnPlayerSkipSec == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.debug_btn_player_stop;
        Button debugBtnPlayerStop = rootView.findViewById(id);
        if (debugBtnPlayerStop == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // findViewById is generic, so assigning its result to EditText needs no cast in the
        // source; a view of another type under this ID would throw ClassCastException at this
        // line, not the NullPointerException used when the view is absent.
        id = R.id.debug_edit_player_skip_sec;
        EditText debugEditPlayerSkipSec = rootView.findViewById(id);
        if (debugEditPlayerSkipSec == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.debug_header_player;
        TextView debugHeaderPlayer = rootView.findViewById(id);
        if (debugHeaderPlayer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.debug_seekbar_player_seekto;
        SeekBar debugSeekbarPlayerSeekto = rootView.findViewById(id);
        if (debugSeekbarPlayerSeekto == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.debug_title;
        TextView debugTitle = rootView.findViewById(id);
        if (debugTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The root is cast only here, after all fourteen lookups, so a root that is not a
        // ConstraintLayout passes every ID check and then fails with ClassCastException at this
        // point.
        return new DebugWebBridgeBinding(
                (ConstraintLayout) rootView, 
                debugBtnPlayerCanSeek, 
                debugBtnPlayerGetLength, 
                debugBtnPlayerGetPosition, 
                debugBtnPlayerGetStatus, 
                debugBtnPlayerPause, 
                debugBtnPlayerPlay, 
                debugBtnPlayerPlayVideo, 
                debugBtnPlayerSeek, 
                debugBtnPlayerSkipSec, 
                debugBtnPlayerStop, 
                debugEditPlayerSkipSec, 
                debugHeaderPlayer, 
                debugSeekbarPlayerSeekto, 
                debugTitle
        );
    }
}
