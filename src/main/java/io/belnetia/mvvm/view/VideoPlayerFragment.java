/*
 * Plays a local file in a BetterVideoPlayer bound by id. The file's path comes from the
 * ARG_FILE_PATH argument, and its name becomes the toolbar title. The player's a(), b() and
 * a(Activity) are called around the toolbar setup, before setSource, and swipe gestures are
 * enabled on the activity window. The toolbar's back icon calls a.b.a with the activity and the
 * portrait constant when player.l() returns true, and finish(false) otherwise.
 */
package io.belnetia.mvvm.view;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;

import cn.uc.android.lib.easyfragment.annotations.FragmentContainer;
import cn.uc.android.lib.easyfragment.annotations.ViewIdBinding;
import com.StringDecoder;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import io.belnetia.R;
import io.belnetia.mvvm.view.base.BaseViewModelFragment;

import java.io.File;

@FragmentContainer(containerId = R.layout.fragment_video)
public class VideoPlayerFragment extends BaseViewModelFragment {

	public static final String ARG_FILE_PATH = StringDecoder.decode(new byte[]{}, "");

	@ViewIdBinding(viewId = R.id.bvp_player)
	private BetterVideoPlayer player;

	@Override
	protected String getScreenName() {
		return StringDecoder.decode(new byte[]{}, "");
	}

	@Override
	public boolean isSwipeable() {
		return false;
	}

	@Override
	public void notifyCreated() {
		super.notifyCreated();
		final String path = getArgs().getString(ARG_FILE_PATH);
		// A missing argument leaves path null, and new File(null) throws NullPointerException.
		final File file = new File(path);
		player.a();
		player.getToolbar().setNavigationIcon(R.drawable.fm_ic_back);
		player.getToolbar().setNavigationOnClickListener(this::onNavigationClicked);
		player.getToolbar().setTitle(file.getName());
		player.b();
		player.a(getActivity());
		player.setSource(Uri.fromFile(file));
		player.enableSwipeGestures(getActivity().getWindow());
	}

	private void onNavigationClicked(final View view) {
		if (player.l()) {
			com.halilibo.bettervideoplayer.a.b.a(getActivity(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			finish(false);
		}
	}

}
