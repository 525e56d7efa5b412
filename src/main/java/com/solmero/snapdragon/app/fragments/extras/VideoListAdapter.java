/*
 * Supplies the rows of the video list: each row shows a video's title, its duration, a thumbnail
 * that Picasso loads from a URL built from the video id, and a play button. Tapping play bumps a
 * stored launch counter, then opens the watch URL for that id. setVideos must run before the list
 * reads the adapter, because the count and the items come straight from that list.
 */
package com.solmero.snapdragon.app.fragments.extras;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.battery.app.video.Video;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.snapdragon.app.R;

import java.util.List;

public class VideoListAdapter extends ArrayAdapter<Video> {

    /**
     * The %s is replaced by the video id, e.g. id abc gives .../vi/abc/mqdefault.jpg.
     */
    public static final String uTubeVideoThumbnailUrl = "https://i.ytimg.com/vi/%s/mqdefault.jpg";
    /**
     * The video id is appended directly after v= to form the watch URL.
     */
    public static final String uTubeWatchVideoUrl = "http://www.youtube.com/watch?v=";

    private static final Logger logger = LoggerFactory.getLogger();

    private Context context;
    private List<Video> videos;

    public VideoListAdapter(Context context) {
        // The layout and the vid_name field go to ArrayAdapter, whose getView inflates the row and
        // fills that field from the item.
        super(context, R.layout.list_item_video, R.id.vid_name);
        this.context = context;
    }

    public void setVideos(List<Video> videoList) {
        videos = videoList;
    }

    @Override
    public int getCount() {
        // Throws if setVideos has not been called yet, because videos is still null.
        return videos.size();
    }

    @Override
    public Video getItem(int position) {
        return videos.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View videoListItemView = convertView;
        final Video currentVideo = getItem(position);
        VideoViewHolder holder = new VideoViewHolder();
        // A fresh row is inflated by ArrayAdapter and gets its listener once; a recycled row
        // reuses its holder, and only its title and tag are updated.
        if (videoListItemView == null) {
            videoListItemView = super.getView(position, convertView, parent);

            holder.vidTitleView = (TextView) videoListItemView.findViewById(R.id.vid_name);
            holder.vidThumbView = (ImageView) videoListItemView.findViewById(R.id.vid_thumbnail);
            holder.vidPlayButton = (ImageButton) videoListItemView.findViewById(R.id.vid_play);
            // The id is stored on the button, so the one listener reads whichever video the row
            // currently shows.
            holder.vidPlayButton.setTag(currentVideo.getId());
            holder.vidDuration = (TextView) videoListItemView.findViewById(R.id.vid_duration);
            holder.vidPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    incrementVideoWatchedCount();
                    playVideo((String) v.getTag());
                }
            });
            videoListItemView.setTag(holder);
        } else {
            holder = (VideoViewHolder) videoListItemView.getTag();
            holder.vidTitleView.setText(currentVideo.getTitle());
            holder.vidPlayButton.setTag(currentVideo.getId());
        }
        // Seconds are zero-padded and minutes are not: 3 minutes 7 seconds shows as 3:07.
        holder.vidDuration.setText(currentVideo.getDurationMinutes() + ":" +
                                   String.format("%02d", currentVideo.getDurationSeconds()));
        Uri imgUri = Uri.parse(String.format(uTubeVideoThumbnailUrl, currentVideo.getId()));
        // The placeholder drawable stays in place until the thumbnail download completes.
        Picasso.with(context).load(imgUri).placeholder(R.drawable.sg_vid_thumbnail).into(holder.vidThumbView);

        return videoListItemView;
    }

    public void playVideo(String videoId) {
        Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uTubeWatchVideoUrl+videoId));
        try {
            // NEW_TASK is required here because the context need not be an activity, e.g. the
            // application context passed in by ExtrasFragment.
            videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(videoIntent);
        } catch (ActivityNotFoundException e) {
            // With no app able to open the URL, the tap is only logged.
            logger.e("VideoListAdapter.playVideo: error playing video", e);
        }
    }

    /**
     * Reads SDA_VIDEO_LAUNCH_NUMBER and writes it back plus one, synchronized on this adapter so
     * that two calls through it cannot interleave the read and the write. The finally block
     * releases the database whether or not the update succeeded.
     */
    public synchronized void incrementVideoWatchedCount() {
        try {
            KeyValueInterface keyValueDao = BatteryAppDatabaseFactory.getInstance().getDb().getKeyValueDao();
            int launchNum = keyValueDao.getIntValue("SDA_VIDEO_LAUNCH_NUMBER");
            keyValueDao.setValue("SDA_VIDEO_LAUNCH_NUMBER", String.valueOf(launchNum+1));
        } catch(Exception e) {
            logger.e("VideoListAdapter.incrementVideoWatchedCount: ", e);
        } finally {
            BatteryAppDatabaseFactory.getInstance().getDb().release();
        }
    }
    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private static class VideoViewHolder {
        private TextView vidTitleView;
        private ImageView vidThumbView;
        private ImageButton vidPlayButton;
        private TextView vidDuration;
    }
}
