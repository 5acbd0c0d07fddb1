/*
 * Shows a pull-to-refresh list of audio tracks for one configured feed, which is either an iTunes
 * JSON result or a SoundCloud track array. initData reads the source, URL and theme from the
 * arguments and calls loadData twice, first with false and then with true. getData stores fetched
 * JSON into the AUDIO_ARTIST and AUDIO_TRACK tables and then returns the rows for that URL from
 * the database. refreshData binds the cursor, marks the track the AudioController is playing, and
 * builds the share text. Two listener objects keep each row's play state in step with the audio
 * service.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.syrovia.Sigue_En_LineaCom.OctopusApplication;
import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.audio.AudioController;
import com.syrovia.Sigue_En_LineaCom.audio.AudioService;
import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.model.Themes;
import com.syrovia.Sigue_En_LineaCom.model.Track;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.ui.detail.AudioDetailFragment;
import com.syrovia.Sigue_En_LineaCom.ui.detail.Shareable;
import com.syrovia.Sigue_En_LineaCom.ui.module.base.PullableViewModuleFragment;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.util.db.SQLiteTransaction;
import com.syrovia.Sigue_En_LineaCom.widget.adapter.AudioListAdapter;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioModuleFragment extends PullableViewModuleFragment implements Shareable {

	/**
	 * The source argument has the form "source:type", for example "soundcloud:artist", and
	 * initData maps its two parts onto these enums.
	 */
	public enum AudioSource {
		ITUNES, SOUNDCLOUD;
		
		public enum Type {
			ALBUM, ARTIST;
		}
	}
	
	/**
	 * Parsed from the theme argument, then passed to the adapter and into every detail bundle.
	 */
	private Themes.AudioTheme mTheme;
	private AudioSource mAudioSource;
	private AudioSource.Type mAudioType;
	
	AudioListAdapter mAdapter;
	AudioController mAudioController;
	
	/**
	 * Both stay null until a non-empty cursor arrives, and share() does nothing while either one
	 * is empty.
	 */
	private String shareMessage;
	private String shareSubject;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// The bound listener is registered here, but the control listener is only added once the
		// service reports that it is bound.
		mAudioController = AudioController.getInstance( getActivity() );
		mAudioController.addOnServiceBoundListener( mOnServiceBoundListener );
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		super.onCreateView( inflater, container, savedInstanceState );
		
		View v = inflater.inflate( R.layout.listview_fragment_module_layout, container, false );
		mPullableView = (PullToRefreshBase) v.findViewById( R.id.fragmentListView );
		
		// Paired with detach() in onDestroyView.
		mAudioController.attach();
		
		initData( getArguments() );
		return v;
	}
	
	private void initData( Bundle data ) {
		// Clears the cursor and the share text before reloading, so old rows and old share text do
		// not outlive a new argument set. The adapter goes too, so a new view gets a new one.
		if( mAdapter != null ) {
			mAdapter.changeCursor( null );
			mAdapter = null;
		}
		
		shareMessage = null;
		shareSubject = null;
		try {
			// Example: "itunes:album" splits into ["itunes", "album"], giving ITUNES and ALBUM.
			// "itunes:" splits into one part because split drops trailing empties, so it falls
			// back to SOUNDCLOUD/ARTIST. A missing string or an unknown name throws and returns
			// before mSource is set, so nothing loads.
			String[] parts = data.getString( Tables.Audio.SOURCE.fieldName ).split( ":" );
			if( parts.length == 2 ) {
				mAudioSource = AudioSource.valueOf( parts[0].toUpperCase( Locale.ENGLISH ) );
				mAudioType = AudioSource.Type.valueOf( parts[1].toUpperCase( OctopusApplication.SPANISH_LOCALE ) );
			}
			else {
				mAudioSource = AudioSource.SOUNDCLOUD;
				mAudioType = AudioSource.Type.ARTIST;
			}
		}
		catch( Exception e ) {
			Log.e( "AudioModule", "Invalid source" );
			return;
		}
		mSource = data.getString( Tables.Audio.URL.fieldName );
		// iTunes artist feeds get "&entity=song" added unless the URL already names an entity, so
		// "…?id=5" becomes "…?id=5&entity=song". mSource is also the key that rows are stored and
		// matched under.
		if( mAudioSource == AudioSource.ITUNES && mAudioType == AudioSource.Type.ARTIST && !mSource.contains( "&entity" ) ) {
			mSource += "&entity=song";
		}
		
		String theme = data.getString( Tables.Audio.THEME.fieldName );
		// A missing theme is turned into an empty string before parsing, so toUpperCase is never
		// called on null.
		String s = ( theme != null ) ? theme.toUpperCase( Locale.ENGLISH ) : "";
		mTheme = Themes.parseEnum( Themes.AudioTheme.class, s );
		
		loadData( false );
		loadData( true );
	}
	
	@Override
	protected Cursor getData( String sourceUrl, boolean onlineMode ) {
		// In online mode a fetch or parse failure is only logged and execution falls through to
		// the database read, so previously stored rows are still returned.
		if( onlineMode ) {
			try {
				switch( mAudioSource ) {
					case ITUNES:
						JSONObject data = new JSONObject( Utils.fetchUrlAsString( sourceUrl ) );
						parseItunesData( data, sourceUrl );
						break;

					case SOUNDCLOUD:
						JSONArray array = new JSONArray( Utils.fetchUrlAsString( sourceUrl ) );
						parseSoundCloudData( array, sourceUrl );
						break;
				}
			}
			catch( Exception e ) {
				Utils.showDebugMsg( "Exception during parse! " + e );
			}
		}
		// The query uses the same URL string that the parsers write into SOURCE_URL, which is how
		// fetched rows are found again.
		return DBManager.getInstance( getActivity() ).getAudioDataFromUrl( sourceUrl, null );
	}
	

	/**
	 * Stores only results whose wrapperType is "track" and skips collections. A missing required
	 * key throws before commit() is reached, so the batch built so far is not committed.
	 */
	private void parseItunesData( JSONObject data, String source ) throws JSONException {
		SQLiteTransaction queryGroup = DBManager.getInstance( getActivity() ).newSQLiteTransaction();
		JSONArray items = data.getJSONArray( "results" );
		for( int i = 0; i < items.length(); i++ ) {

			JSONObject item = items.getJSONObject( i );
			
			String wrapper = item.getString( "wrapperType" );
			if( wrapper.equals( "track" ) ) {

				ContentValues artistValues = new ContentValues();
				artistValues.put( Tables.AudioArtist.ID.fieldName, item.getString( "artistId" ) );
				artistValues.put( Tables.AudioArtist.USERNAME.fieldName, item.getString( "artistName" ) );
				artistValues.put( Tables.AudioArtist.AVATAR.fieldName, item.getString( "artworkUrl100" ) );
				artistValues.put( Tables.AudioArtist.LINK.fieldName, item.getString( "artistViewUrl" ) );
				queryGroup.appendInsert( "AUDIO_ARTIST", null, artistValues, true );

				ContentValues trackValues = new ContentValues();
				trackValues.put( Tables.AudioTrack.ID.fieldName, item.getString( "trackId" ) );
				trackValues.put( Tables.AudioTrack.ARTIST_ID.fieldName, item.getString( "artistId" ) );
				// The iTunes result is not read for a duration, so 0 is stored.
				trackValues.put( Tables.AudioTrack.DURATION.fieldName, 0 );
				trackValues.put( Tables.AudioTrack.ALBUM_NAME.fieldName, item.optString( "collectionName" ) );
				trackValues.put( Tables.AudioTrack.PURCHASE_URL.fieldName, item.getString( "collectionViewUrl" ) );
				// Stored as epoch milliseconds in string form. If parsing fails, the raw
				// releaseDate text is kept instead.
				String date = item.getString( "releaseDate" );
				try {
					date = String.valueOf( Tables.AudioTrack.ITUNES_DATE_FORMAT.parse( date ).getTime() );
				}
				catch( Exception e ) {
					Utils.showDebugMsg( "Unparseable date" );
				}
				trackValues.put( Tables.AudioTrack.DATE.fieldName, date );
				String trackName = item.getString( "trackName" );
				String artistName = item.getString( "artistName" );
				trackValues.put( Tables.AudioTrack.TITLE.fieldName, trackName );
				trackValues.put( Tables.AudioTrack.IMAGE.fieldName, item.getString( "artworkUrl100" ) );
				// For example, "Song" by "Band" is stored as "Song by Band".
				trackValues.put( Tables.AudioTrack.DESCRIPTION.fieldName, trackName + " by " + artistName );
				trackValues.put( Tables.AudioTrack.URL.fieldName, item.getString( "previewUrl" ) );
				trackValues.put( Tables.AudioTrack.SOURCE_URL.fieldName, source );
				queryGroup.appendInsert( "AUDIO_TRACK", null, trackValues, true );

			}
			else if( wrapper.equals( "collection" ) ) {
			}
		}
		queryGroup.commit();
	}

	/**
	 * Each array element is a track object with the uploader nested under "user", and both the
	 * artist and the track rows are appended to one transaction.
	 */
	private void parseSoundCloudData( JSONArray items, String source ) throws JSONException {
		SQLiteTransaction queryGroup = DBManager.getInstance( getActivity() ).newSQLiteTransaction();
		for( int i = 0; i < items.length(); i++ ) {
			JSONObject item = items.getJSONObject( i );
			JSONObject user = item.getJSONObject( "user" );
			
			ContentValues artistValues = new ContentValues();
			artistValues.put( Tables.AudioArtist.ID.fieldName, item.getString( "user_id" ) );
			artistValues.put( Tables.AudioArtist.USERNAME.fieldName, user.getString( "username" ) );
			artistValues.put( Tables.AudioArtist.AVATAR.fieldName, user.getString( "avatar_url" ) );
			artistValues.put( Tables.AudioArtist.LINK.fieldName, user.getString( "permalink_url" ) );
			queryGroup.appendInsert( "AUDIO_ARTIST", null, artistValues, true );
			
			ContentValues trackValues = new ContentValues();
			trackValues.put( Tables.AudioTrack.ID.fieldName, item.getString( "id" ) );
			trackValues.put( Tables.AudioTrack.ARTIST_ID.fieldName, item.getString( "user_id" ) );
			trackValues.put( Tables.AudioTrack.DURATION.fieldName, item.getString( Tables.AudioTrack.DURATION.fieldName ) );
			String purchaseUrl = item.getString( "purchase_url" );
			// getString returns the text "null" for a JSON null, so that text is mapped to an
			// empty string.
			trackValues.put( Tables.AudioTrack.PURCHASE_URL.fieldName, TextUtils.equals( purchaseUrl, "null" ) ? "" : purchaseUrl );
			String trackImage = item.isNull( "artwork_url" ) ? null : item.getString( "artwork_url" );
			// JSON null artwork stays null. Otherwise one URL segment is swapped, for example
			// "a-large.jpg" becomes "a-t500x500.jpg".
			trackValues.put( Tables.AudioTrack.IMAGE.fieldName, trackImage == null ? null : trackImage.replace( "-large", "-t500x500" ) );
			// As with iTunes: epoch milliseconds on success, otherwise the raw created_at text.
			String date = item.getString( "created_at" );
			try {
				date = String.valueOf( Tables.AudioTrack.SOUNDCLOUD_DATE_FORMAT.parse( date ).getTime() );
			}
			catch( Exception e ) {
				Utils.showDebugMsg( "Unparseable date" );
			}
			trackValues.put( Tables.AudioTrack.DATE.fieldName, date );
			trackValues.put( Tables.AudioTrack.TITLE.fieldName, item.getString( "title" ) );
			trackValues.put( Tables.AudioTrack.DESCRIPTION.fieldName, item.getString( Tables.AudioTrack.DESCRIPTION.fieldName ) );
			trackValues.put( Tables.AudioTrack.URL.fieldName, item.getString( "stream_url" ) );
			trackValues.put( Tables.AudioTrack.TAG_LIST.fieldName, item.getString( Tables.AudioTrack.TAG_LIST.fieldName ) );
			trackValues.put( Tables.AudioTrack.SOURCE_URL.fieldName, source );
			queryGroup.appendInsert( "AUDIO_TRACK", null, trackValues, true );
		}
		queryGroup.commit();
	}
	
	@Override
	protected Cursor getNextData( String sourceUrl, boolean onlineMode ) {
		// No paging: loading the next data refetches and requeries the same URL.
		return getData( sourceUrl, onlineMode );
	}
	
	@Override
	protected void onFinishLoadData( Cursor data ) {
		refreshData( data );
	}
	
	@Override
	protected void onFinishLoadNextData( Cursor data ) {
		refreshData( data );
	}
	
	/**
	 * An empty cursor is closed and the adapter keeps its current rows. A non-empty one goes to
	 * the adapter, created on first use, or is closed once the fragment is detached.
	 */
	private void refreshData( Cursor data ) {
		if( data != null ) {
			if( data.moveToFirst() ) {
				if( getActivity() != null ) {
					// Recorded before the adapter is created, so the tablet preload below happens
					// only with the first cursor.
					boolean firstRows = mAdapter == null;
					if( mAdapter == null ) {
						mAdapter = new AudioListAdapter( getActivity(), mTheme, mAudioSource, data );
						mPullableView.getRefreshableView().setAdapter( mAdapter );
					}
					else {
						mAdapter.setListType( mTheme );
						mAdapter.changeCursor( data );
						mAdapter.setSource( mAudioSource );
					}
					
					// Check if the current track is playing in order to update the player status
					Track fromServiceTrack = mAudioController.getCurrentAudioTrack();
					// A row is marked only when the service's current track came from this same
					// feed URL.
					if( fromServiceTrack != null && fromServiceTrack.source_key.equals( mSource ) ) {
						mAdapter.updateAudio( mAudioController.isPlaying(), fromServiceTrack );
					}
					
					if( OctopusApplication.isTablet() && firstRows ) {
						// Only in tablet: preload the detail of the first track, with the first rows
						// only, so a later refresh keeps the track the user opened
						((OctopusActivity) getActivity()).addDetailFragment( createDetailParams( 0 ), false );
					}
					
					// Reads the first row, because moveToFirst left the cursor there.
					initShareData( data );
					((OctopusActivity) getActivity()).showShareButton();
				}
				else {
					// With no activity there is no adapter to take ownership of the cursor, so it
					// is closed here.
					data.close();
				}
			}
			else if( !data.isClosed() ) {
				data.close();
			}
		}
	}
	
	/**
	 * Both the message and the subject use the current cursor row: the album name for ALBUM feeds
	 * and the artist username for ARTIST feeds.
	 */
	private void initShareData( Cursor data ) {
		String baseMessage = null;
		String baseSubject = null;
		String relatedName = null;
		switch( mAudioType ) {
			
			case ALBUM:
				baseMessage = getString( R.string.share_text_audio_album );
				baseSubject = getString( R.string.share_subject_audio_album );
				relatedName = DBManager.getStringWithNull( data, Tables.AudioTrack.ALBUM_NAME );
				break;

			case ARTIST:
				baseMessage = getString( R.string.share_text_audio_artist );
				baseSubject = getString( R.string.share_subject_audio_artist );
				relatedName = DBManager.getStringWithNull( data, Tables.AudioArtist.USERNAME );
				break;
		}
		// The message gets the name and the app URL, and the subject gets only the name.
		shareMessage = String.format( baseMessage, relatedName, ConfigHelper.getInstance().getAppUrl() );
		shareSubject = String.format( baseSubject, relatedName );
	}
	
	@Override
	public void onDestroyView() {
		// Paired with attach() in onCreateView.
		mAudioController.detach();
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		// Releases the adapter's cursor and drops the adapter before the share button is hidden.
		if( mAdapter != null ) {
			mAdapter.changeCursor( null );
			mAdapter = null;
		}
		((OctopusActivity) getActivity()).hideShareButton();
		super.onDestroy();
	}
	
	/**
	 * The click position is shifted down by one to index the adapter, and createDetailParams adds
	 * the one back as TRACK_POSITION.
	 */
	@Override
	protected void onListElementClick( AdapterView<?> adapter, View view, int pos, long id ) {
		((OctopusActivity) getActivity()).addDetailFragment( createDetailParams( pos - 1 ), false );
	}
	
	/**
	 * Copies the row at itemPosition into a bundle and adds the tab, the source, the theme and the
	 * one-based position. For example, item 0 gets TRACK_POSITION 1.
	 */
	private Bundle createDetailParams( int itemPosition ) {
		Cursor cur = (Cursor) mAdapter.getItem( itemPosition );
		Bundle params = Utils.getBundleFromCursor( cur );
		params.putSerializable( OctopusActivity.FROM_TAB, tab );
		params.putInt( AudioDetailFragment.TRACK_POSITION, itemPosition + 1 );
		params.putSerializable( AudioDetailFragment.AUDIO_SOURCE, mAudioSource );
		params.putSerializable( AudioDetailFragment.AUDIO_THEME, mTheme );
		return params;
	}
	
	/**
	 * Every callback is a no-op until an adapter exists. Stop clears the playing mark, while start
	 * and pause mark the controller's current track.
	 */
	AudioService.AudioControlListener mAudioControlListener = new AudioService.AudioControlListener() {
		
		@Override
		public void onStop() {
			if( mAdapter != null ) {
				mAdapter.updateAudio( false, null );
			}
		}
		
		@Override
		public void onStart() {
			Track track = mAudioController.getCurrentAudioTrack();
			if( mAdapter != null ) {
				mAdapter.updateAudio( true, track );
			}
		}
		
		@Override
		public void onPlay( Track track ) {}
		
		@Override
		public void onPause( boolean paused ) {
			Track track = mAudioController.getCurrentAudioTrack();
			if( mAdapter != null ) {
				// The row shows as playing only when paused is false.
				mAdapter.updateAudio( !paused, track );
			}
		}
		
		@Override
		public void onError() {}
	};
	
	private AudioController.OnServiceBound mOnServiceBoundListener = new AudioController.OnServiceBound() {
		
		@Override
		public void onServiceBound() {
			// Registered only here, after binding, because the service's callbacks go through the
			// bound controller.
			mAudioController.addServiceControlListener( mAudioControlListener );
			
			// Check if the current track is playing in order to update the player status
			Track fromServiceTrack = mAudioController.getCurrentAudioTrack();
			if( fromServiceTrack != null && mAdapter != null ) {
				// Handles a service that binds after the rows are already shown: the playing
				// track's row is marked if it belongs to this feed.
				if( fromServiceTrack.source_key.equals( mSource ) ) {
					mAdapter.updateAudio( mAudioController.isPlaying(), fromServiceTrack );
				}
			}
		}
		
		@Override
		public void onServiceUnbound() {
			if( mAdapter != null ) {
				// Once the service is gone, no row is shown as playing.
				mAdapter.updateAudio( false, null );
			}
		}
	};
	
	@Override
	public void share() {
		if( !TextUtils.isEmpty( shareMessage ) && !TextUtils.isEmpty( shareSubject ) ) {
			Utils.shareData( getActivity(), shareMessage, shareSubject );
		}
	}
}
