/*
 * Binds audio track rows from a cursor into one of three row layouts chosen by the audio theme,
 * and keeps each row's play/pause state in step with the shared AudioController. newView inflates
 * a row, builds a Holder.AudioHolder that is tagged on the row and on its play and stop buttons,
 * and tints the row for the theme. bindView copies title, description, image and stream URL into
 * the holder and records the row in views. One click listener reads the holder from the clicked
 * button, drives the controller and resets the other recorded rows. updateAudio lets outside code
 * push the playing state into every recorded row.
 */
package com.syrovia.Sigue_En_LineaCom.widget.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.audio.AudioController;
import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.Holder;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.model.Themes;
import com.syrovia.Sigue_En_LineaCom.model.Track;
import com.syrovia.Sigue_En_LineaCom.ui.module.AudioModuleFragment;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.widget.view.BorderedRelativeLayout;
import com.syrovia.Sigue_En_LineaCom.widget.view.NetworkedCacheableImageView;

import java.util.HashSet;

@SuppressWarnings("deprecation")
public class AudioListAdapter extends CursorAdapter {

  /**
   * bindView switches on this value, so it must be non-null before any row is bound; SOUNDCLOUD
   * makes every stream URL get a client_id query.
   */
  AudioModuleFragment.AudioSource mSource;
  String soundCloudApiKey;
  Themes.AudioTheme listType;
  private int mRowLayout;

  /**
   * The API key is read from resources only for SOUNDCLOUD; other sources leave whatever key was
   * loaded before.
   */
  public void setSource(AudioModuleFragment.AudioSource source) {
    this.mSource = source;
    if (source == AudioModuleFragment.AudioSource.SOUNDCLOUD) {
      soundCloudApiKey = mContext.getString(R.string.soundcloud_api_key);
    }
  }

  /**
   * A different theme empties views, so later state updates reach only rows bound after the
   * change; then the row layout is switched.
   */
  public void setListType(Themes.AudioTheme listType) {
    if (listType != this.listType) {
      views.clear();
    }
    this.listType = listType;
    setRowLayout(listType);
  }

  /**
   * Theme values other than AUDIO1, AUDIO2 and AUDIO3 keep the previous layout id.
   */
  private void setRowLayout(Themes.AudioTheme listType) {
    switch (listType) {
      case AUDIO1:
        mRowLayout = R.layout.audio1_item_row;
        break;
      case AUDIO2:
        mRowLayout = R.layout.audio2_item_row;
        break;
      case AUDIO3:
        mRowLayout = R.layout.audio3_item_row;
        break;
      default:
        break;
    }
  }

  /**
   * Placeholder tinted with the heading colour; bindView compares a row's image drawable against
   * this exact instance to decide whether the camera overlay shows.
   */
  private Drawable noImage;
  /**
   * Single instances shared by every row, so each newView call re-tints them for the theme, and
   * that tint applies to all rows showing them.
   */
  Drawable playIcon, pauseIcon;

  private LayoutInflater mInflater;

  // top views kept to update the status when the playing audio is changed
  // from external events, as when clicking in the global controller
  HashSet<View> views;

  /**
   * Shared by the play and stop buttons, whose tag is the row's holder. Play on the row whose
   * url_key matches the controller's current track toggles with pause(); play on any other row
   * starts a clone of the holder's Track, whose fields bindView overwrites when the row is reused.
   * Stop resets every row.
   */
  private View.OnClickListener mMediaControlListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      Holder.AudioHolder holder = (Holder.AudioHolder) v.getTag();
      AudioController controller =
          AudioController.getInstance(mContext);

      Track playingRow = controller.getCurrentAudioTrack();

      int viewId = v.getId();
      if (viewId == R.id.audio_control_play) {
        if (playingRow != null
            && playingRow.url_key
            .equals(holder.data.url_key)) {
          // A true result from pause() shows the play icon and clears the tint; false shows pause
          // and tints the playing icon.
          if (controller.pause()) {
            holder.play.setImageDrawable(playIcon);
            setIconFilter(holder.icon, false);
          } else {
            holder.play.setImageDrawable(pauseIcon);
            setIconFilter(holder.icon, true);
          }
        } else {
          controller.play(holder.data.clone());
          // The set holds row views and v is the button, so no row is skipped here; this row is
          // reset too and then set back to pause below.
          clearViews(v);
          holder.play.setImageDrawable(pauseIcon);
          setIconFilter(holder.icon, true);
        }
      } else if (viewId == R.id.audio_control_stop) {
        controller.stop();
        clearViews(null);
      }
      holder.play.invalidate();
    }
  };

  /**
   * The image view's tag is the row's camera overlay. A failed URL containing -t500x500 is retried
   * once with -large, e.g. a-t500x500.jpg becomes a-large.jpg; the retried URL no longer has the
   * token, so a second failure shows the overlay.
   */
  private NetworkedCacheableImageView.OnImageLoadedListener mOnImageLoadedListener =
      new NetworkedCacheableImageView.OnImageLoadedListener() {
        @Override
        public void onImageLoaded(NetworkedCacheableImageView imageView) {
          ((View) imageView.getTag()).setVisibility(View.INVISIBLE);
        }

        @Override
        public void onErrorLoadingImage(
            NetworkedCacheableImageView imageView, String imgUrl) {
          String aux = imgUrl.replace("-t500x500", "-large");

          if (!TextUtils.equals(aux, imgUrl)) {
            imageView.loadImage(aux);
          } else {
            ((View) imageView.getTag()).setVisibility(View.VISIBLE);
          }

        }
      };

  public AudioListAdapter(final Context context, Themes.AudioTheme listType,
                          AudioModuleFragment.AudioSource source, Cursor c) {
    // The true argument asks CursorAdapter to requery automatically; the superclass also sets
    // mContext, which setSource needs for the API key.
    super(context, c, true);
    mInflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    setSource(source);
    // Assigned directly because setListType would call clear() on views before the set is created
    // at the end of the constructor.
    this.listType = listType;
    ConfigHelper config = ConfigHelper.getInstance();

    noImage = context.getResources().getDrawable(
        R.drawable.list_noimage);
    noImage.setColorFilter(config.getHeadingColor(),
        PorterDuff.Mode.MULTIPLY);

    playIcon = context.getResources().getDrawable(R.drawable.audio_play);
    pauseIcon = context.getResources().getDrawable(
        R.drawable.audio_pause);

    setRowLayout(listType);
    views = new HashSet<>();
  }

  @Override
  public void changeCursor(Cursor cursor) {
    super.changeCursor(cursor);
  }

  /**
   * A null track resets every recorded row; otherwise a row shows pause only when toPlay is true
   * and its url_key equals the track's.
   */
  public void updateAudio(boolean toPlay, Track playingRow) {
    if (playingRow == null) {
      clearViews(null);
    } else {
      for (View view : views) {
        Holder.AudioHolder h = (Holder.AudioHolder) view.getTag();
        if (toPlay && playingRow.url_key.equals(h.data.url_key)) {
          h.play.setImageDrawable(pauseIcon);
          setIconFilter(h.icon, true);
        } else {
          h.play.setImageDrawable(playIcon);
          setIconFilter(h.icon, false);
        }
        h.play.invalidate();
      }
    }
  }

  /**
   * Counts ListTheme constants, while getItemViewType returns an AudioTheme ordinal; the list
   * requires every returned type to be below this count.
   */
  @Override
  public int getViewTypeCount() {
    return Themes.ListTheme.values().length;
  }

  /**
   * Every row gets the current theme's ordinal, so rows inflated under another theme sit in a
   * different recycle pool.
   */
  @Override
  public int getItemViewType(int position) {
    return listType.ordinal();
  }

  /**
   * Each row gets one Track, reused and overwritten on every bind. Rows that lack title, text, num
   * or icon views are handled by the null checks below and in bindView.
   */
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    Holder.AudioHolder holder = new Holder.AudioHolder();
    ConfigHelper config = ConfigHelper.getInstance();
    View view = mInflater.inflate(mRowLayout, parent, false);
    holder.data = new Track();
    holder.title = (TextView) view.findViewById(R.id.row_title);
    holder.text = (TextView) view.findViewById(R.id.row_text);
    holder.num = (TextView) view.findViewById(R.id.row_num);

    holder.endListIcon = (ImageView) view
        .findViewById(R.id.row_endlist_icon);
    holder.endListIcon.setColorFilter(config.getHeadingColor());

    ImageView arrow = (ImageView) view.findViewById(R.id.row_right_arrow);

    ImageView stop = (ImageView) view.findViewById(R.id.audio_control_stop);
    stop.setOnClickListener(mMediaControlListener);
    stop.setTag(holder);

    holder.play = (ImageView) view.findViewById(R.id.audio_control_play);
    holder.play.setTag(holder);
    holder.play.setOnClickListener(mMediaControlListener);

    holder.icon = (ImageView) view.findViewById(R.id.audio_playing_icon);
    if (holder.icon != null) {
      // Drawables loaded from the same resource share their state, so a
      // modification would affect every ImageView using it.
      // The mutate() call gives this Drawable its own state.
      holder.icon.getDrawable().mutate();
    }

    holder.img = (NetworkedCacheableImageView) view
        .findViewById(R.id.row_img);
    holder.img.setWhileLoadingDrawable(noImage);
    // The camera overlay is kept as the image's tag for the load listener and bindView.
    holder.img.setTag(view.findViewById(R.id.row_camera));
    switch (listType) {
      case AUDIO1:
        arrow.setColorFilter(config.getSecondaryColor(),
            PorterDuff.Mode.MULTIPLY);
        stop.setColorFilter(config.getMainColor(),
            PorterDuff.Mode.MULTIPLY);
        playIcon.setColorFilter(config.getMainColor(),
            PorterDuff.Mode.MULTIPLY);
        pauseIcon.setColorFilter(config.getMainColor(),
            PorterDuff.Mode.MULTIPLY);
        holder.title.setTextColor(config.getMainColor());
        BorderedRelativeLayout br = (BorderedRelativeLayout) view
            .findViewById(R.id.row_container);
        // A border width of 2 is converted with Utils.pxToDp and rounded up.
        br.setBorderProperties(config.getSecondaryColor(), (int) Math
                .ceil(com.syrovia.Sigue_En_LineaCom.util.Utils
                    .pxToDp(2, view.getContext())),
            10);
        br.setType(BorderedRelativeLayout.FULL);

        int cR = 10;
        GradientDrawable cbg = new GradientDrawable();
        // The radii go in (x, y) pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top-right corner is square and the others are 10 px.
        cbg.setCornerRadii(new float[]{cR, cR, 0, 0, cR, cR, cR,
            cR});

        cbg.setColor(config.getSecondaryColor());
        // 175 of 255, so the background is partly transparent.
        cbg.setAlpha(175);

        com.syrovia.Sigue_En_LineaCom.util.Utils.setBackground(
            br, cbg);
        break;
      case AUDIO2:
        arrow.setColorFilter(config.getSecondaryColor(),
            PorterDuff.Mode.MULTIPLY);

        stop.setColorFilter(config.getMainColor(),
            PorterDuff.Mode.MULTIPLY);
        playIcon.setColorFilter(config.getMainColor(),
            PorterDuff.Mode.MULTIPLY);
        pauseIcon.setColorFilter(config.getMainColor(),
            PorterDuff.Mode.MULTIPLY);
        holder.title.setTextColor(config.getTextColor());
        holder.text.setTextColor(config.getTextColor());

        break;
      case AUDIO3:
        arrow.setColorFilter(config.getHeadingColor(),
            PorterDuff.Mode.MULTIPLY);
        view.findViewById(R.id.audio_control_container)
            .setBackgroundColor(config.getSecondaryColor());

        stop.setColorFilter(config.getHeadingColor(),
            PorterDuff.Mode.MULTIPLY);
        playIcon.setColorFilter(config.getHeadingColor(),
            PorterDuff.Mode.MULTIPLY);
        pauseIcon.setColorFilter(config.getHeadingColor(),
            PorterDuff.Mode.MULTIPLY);

        if (holder.num != null) {
          holder.num.setTextColor(config.getSecondaryColor());
        }

      // AUDIO3 falls through into default, which does nothing more.
      default:
        break;
    }
    view.setTag(holder);
    return view;
  }

  @SuppressLint("DefaultLocale")
  @Override
  public void bindView(View view, Context context, Cursor cur) {
    // A recycled row is added again, and the set keeps a single entry for it.
    views.add(view);
    Holder.AudioHolder holder = (Holder.AudioHolder) view.getTag();
    int pos = cur.getPosition();
    holder.position = pos;

    String title = DBManager.getStringWithNull(cur,
        Tables.AudioTrack.TITLE);
    String text = DBManager.getStringWithNull(cur,
        Tables.AudioTrack.DESCRIPTION);
    String imgUrl = DBManager.getStringWithNull(cur,
        Tables.AudioTrack.IMAGE);

    // Rows without their own image use the artist avatar column instead.
    if (TextUtils.isEmpty(imgUrl)) {
      imgUrl = DBManager.getStringWithNull(cur, Tables.AudioArtist.AVATAR);
    }

    String stream = DBManager.getStringWithNull(cur,
        Tables.AudioTrack.URL.fieldName);
    Spannable titleSpan = null;
    switch (mSource) {
      case SOUNDCLOUD:
        stream += String.format("?client_id=%s", soundCloudApiKey);
        break;
      default:
        break;
    }

    switch (listType) {
      case AUDIO1:
      case AUDIO3:
        // Position 4 gives the prefix "#05 ", whose 4 characters are drawn bold at 1.5x size; from
        // position 99 the prefix widens, as in "#100 ".
        String number = String.format("#%02d ", pos + 1);
        titleSpan = new SpannableString(number + title);
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        RelativeSizeSpan size = new RelativeSizeSpan(1.5f);
        titleSpan.setSpan(size, 0, number.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        titleSpan.setSpan(bold, 0, number.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        break;
      default:
        break;
    }
    holder.img.setBorder(ConfigHelper.getInstance().getMainColor(), 2);
    // These are the fields the click listener compares and clones, so they must match the row
    // shown.
    holder.data.source_key = DBManager.getStringWithNull(cur,
        Tables.AudioTrack.SOURCE_URL);
    holder.data.title_key = title;
    holder.data.url_key = stream;
    if (titleSpan != null) {
      holder.title.setText(titleSpan);
    } else {
      holder.title.setText(title);
    }
    if (holder.text != null) {
      holder.text.setText(text);
    }

    AudioController controller = AudioController.getInstance(mContext);

    Track track = controller.getCurrentAudioTrack();

    // The pause icon shows only when the controller's track has this row's stream URL and the
    // controller reports it is playing.
    if (track != null
        && track.url_key.equals(stream)
        && controller.isPlaying()) {
      holder.play.setImageDrawable(pauseIcon);
      if (holder.icon != null) {
        holder.icon.setColorFilter(ConfigHelper.getInstance().getHeadingColor());
      }
    } else {
      holder.play.setImageDrawable(playIcon);
      if (holder.icon != null) {
        holder.icon.setColorFilter(null);
      }
    }

    holder.img.loadImage(imgUrl, holder.img.getWidth(),
        holder.img.getHeight(), mOnImageLoadedListener);

    View tag = ((View) holder.img.getTag());
    // The check runs right after loadImage starts; the load listener changes the overlay again
    // once loading ends.
    if (holder.img.getDrawable() == noImage) {
      tag.setVisibility(View.VISIBLE);
    } else {
      tag.setVisibility(View.INVISIBLE);
    }
    if (holder.num != null) {
      // Same number as the title prefix, without the trailing space.
      holder.num.setText(String.format("#%02d", pos + 1));
    }

    if (holder.endListIcon != null) {
      // The end-of-list icon shows only on the cursor's last row.
      if (cur.getPosition() == getCount() - 1) {
        holder.endListIcon.setVisibility(View.VISIBLE);
      } else {
        holder.endListIcon.setVisibility(View.GONE);
      }
    }

  }

  /**
   * A null icon is ignored, since not every row layout has the playing icon.
   */
  void setIconFilter(ImageView icon, boolean apply) {
    if (icon != null) {
      if (apply) {
        icon.setColorFilter(ConfigHelper.getInstance().getHeadingColor());
      } else {
        icon.setColorFilter(null);
      }
      icon.invalidate();
    }
  }

  /**
   * Resets each recorded row except current to the play icon and clears its tint; any exception
   * ends the pass silently, leaving the remaining rows unchanged.
   */
  void clearViews(View current) {
    try {
      for (View view : views) {
        if (view != current) {
          Holder.AudioHolder h = (Holder.AudioHolder) view.getTag();
          h.play.setImageDrawable(playIcon);
          h.play.invalidate();
          setIconFilter(h.icon, false);
        }
      }
    } catch (Exception ignored) {

    }
  }
}
