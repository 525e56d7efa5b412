/*
 * Fills a list with at most one video, picked at random from VideoUtil.getVideos, where each
 * video's weighting sets its relative chance. Each resume, and each refresh from the host through
 * RefreshCallback, starts a GetRandomVideoTask. The task picks a video in the background, then
 * installs a fresh VideoListAdapter on the list on the main thread.
 */
package com.solmero.snapdragon.app.fragments.status;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solmero.consia.battery.app.video.Video;
import com.solmero.consia.battery.app.video.VideoUtil;
import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.main.RefreshCallback;
import com.solmero.snapdragon.app.fragments.BaseFragment;
import com.solmero.snapdragon.app.fragments.extras.VideoListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DiscoverFragment extends BaseFragment implements RefreshCallback {
    private ListView uTubeVideosList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_discover, container, false);
        uTubeVideosList = (ListView)rootView.findViewById(R.id.discover_list);

        return rootView;
    }

    @Override
    public void refresh(Context context) {
        // Reruns onResume, including super.onResume, to start a new pick.
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        new GetRandomVideoTask(getActivity()).execute();
    }

    private class GetRandomVideoTask extends AsyncTask<Void, Void, List<Video>> {
        private Context appContext;

        public GetRandomVideoTask(Context context) {
            // Only the application context is kept; getActivity() must be non-null when the task
            // is constructed.
            appContext = context.getApplicationContext();
        }

        @Override
        protected List<Video> doInBackground(Void... params) {
            List<Video> videos = VideoUtil.getVideos(appContext);
            List videList = new ArrayList<Video>();
            // An empty source gives an empty list, so the adapter shows no entries.
            if(videos.size()>0){
                Video video = getRandomVideo(videos);
                videList.add(video);
            }
            return videList;
        }

        @Override
        protected void onPostExecute(List<Video> videos) {
            if (appContext != null) {
                VideoListAdapter adapter = new VideoListAdapter(appContext);
                adapter.setVideos(videos);
                // A new adapter replaces the old one on every run, rather than updating it.
                uTubeVideosList.setAdapter(adapter);
            }
        }

        private Video getRandomVideo(List<Video> videos){
            // Each video is added as many times as its weighting, so weightings 3 and 1 give the
            // first video a 3-in-4 chance; a weighting of zero or less is never picked.
            List<Video> videosWithWeightings = new ArrayList<Video>();
            for (Video v : videos) {
                for (int i = 0; i < v.getWeighting(); i++) {
                    videosWithWeightings.add(v);
                }
            }
            Random randomGenerator = new Random();
            int randomInt = randomGenerator.nextInt(videosWithWeightings.size());
            return videosWithWeightings.get(randomInt);
        }
    }
}
