/*
 * Builds a biography screen from the argument bundle: an optional image, the name in the main
 * color, and one titled row for each non-empty field. Rows are added in the declaration order of
 * Row, so birthday comes first. The share button is shown when the view is created and hidden when
 * it is destroyed. share() formats its text from the contact name and the app URL.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.ui.detail.Shareable;
import com.syrovia.Sigue_En_LineaCom.ui.module.base.OctopusModuleFragment;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.widget.view.NetworkedCacheableImageView;

/** Module of biography */

public class BiographyModuleFragment extends OctopusModuleFragment implements Shareable {
	
	/**
	 * The declaration order here sets the on-screen order of the rows, and the switch in initViews
	 * maps each value to a title string and a bundle field.
	 */
	public enum Row {
		BIRTHDAY, CAREER, PUBLISH, COLLABS, LIKES, PHRASES,
	}
	
	private LinearLayout mFields;
	private LayoutInflater mInflater;
	/**
	 * Kept after initViews so that share() can use it later.
	 */
	private String contactName;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		super.onCreateView( inflater, container, savedInstanceState );

		// Stored before initViews runs, because addDataField inflates its rows with this inflater.
		mInflater = inflater;

		View view = inflater.inflate( R.layout.biography_module_layout, container, false );
		initViews( view, getArguments() );

		((OctopusActivity) getActivity()).showShareButton();

		return view;
	}

	private void initViews( View v, Bundle data ) {

		mFields = (LinearLayout) v.findViewById( R.id.biography_data );
		NetworkedCacheableImageView image = (NetworkedCacheableImageView) v.findViewById( R.id.biography_image );
		// A layout without the image view, or an empty URL, leaves the image unloaded.
		if( image != null ) {
			String imageUrl = data.getString( Tables.Biography.IMAGE.fieldName );
			if( !TextUtils.isEmpty( imageUrl ) ) {
				image.loadImage( imageUrl );
			}
		}
		
		ConfigHelper config = ConfigHelper.getInstance();
		
		contactName = data.getString( Tables.Biography.NAME.fieldName );
		TextView name = (TextView) v.findViewById( R.id.biography_name );
		name.setText( contactName );
		name.setTextColor( config.getMainColor() );

		// A missing or empty field is skipped, so no row ever shows a title without content.
		for( int i = 0; i < Row.values().length; i++ ) {
			String title = "";
			String content = "";
			switch( Row.values()[i] ) {
				
				case CAREER:
					title = getActivity().getString( R.string.career );
					content = data.getString( Tables.Biography.PROF.fieldName );
					break;

				case PUBLISH:
					title = getActivity().getString( R.string.publish );
					content = data.getString( Tables.Biography.PUBS.fieldName );
					break;

				case COLLABS:
					title = getActivity().getString( R.string.collaborations );
					content = data.getString( Tables.Biography.COLLABORATIONS.fieldName );
					break;

				case LIKES:
					title = getActivity().getString( R.string.likes );
					content = data.getString( Tables.Biography.LIKE.fieldName );
					break;

				case PHRASES:
					title = getActivity().getString( R.string.phrases );
					content = data.getString( Tables.Biography.PHRASES.fieldName );
					break;

				case BIRTHDAY:
					title = getActivity().getString( R.string.birthday );
					content = data.getString( Tables.Biography.BIRTHDAY.fieldName );
					break;
			}
			if( !TextUtils.isEmpty( content ) ) {
				addDataField( title, content );
			}
		}
	}

	/**
	 * Requires initViews to have set mFields and onCreateView to have set mInflater. Each row is
	 * inflated with no parent and then appended to mFields, and its colors come from ConfigHelper,
	 * with the content background using the secondary color passed through applyAlphaToColor.
	 */
	public void addDataField( String title, String content ) {
		View view = mInflater.inflate( R.layout.biography_item_row, null );

		ConfigHelper config = ConfigHelper.getInstance();

		TextView titleView = (TextView) view.findViewById( R.id.biography_row_title );
		TextView contentView = (TextView) view.findViewById( R.id.biography_row_content );
		titleView.setTextColor( config.getTextColor() );
		contentView.setBackgroundColor( Utils.applyAlphaToColor( config.getSecondaryColor(), 50 ) );
		contentView.setTextColor( config.getTextColor() );
		view.findViewById( R.id.biography_row_line ).setBackgroundColor( config.getTextColor() );

		titleView.setText( title );
		contentView.setText( content );

		mFields.addView( view );
	}

	@Override
	public void onDestroyView() {
		((OctopusActivity) getActivity()).hideShareButton();
		super.onDestroyView();
	}
	
	@Override
	public void share() {
		// Uses the name stored in initViews, so this must run after the view has been created.
		String message = String.format( getString( R.string.share_text_biography ), contactName,
				ConfigHelper.getInstance().getAppUrl() );
		String subject = String.format( getString( R.string.share_subject_biography ), contactName );
		Utils.shareData( getActivity(), message, subject );
	}
	
}
