/*
 * Shows the about screen: once the base fragment has finished its creation step, this sets the
 * toolbar title and the version label from decoded text and adds a back arrow that closes the
 * fragment.
 */
package io.belnetia.mvvm.view;

import android.view.View;
import android.widget.TextView;

import cn.uc.android.lib.easyfragment.annotations.FragmentLayout;
import cn.uc.android.lib.easyfragment.annotations.ViewIdBinding;
import com.StringDecoder;
import io.belnetia.R;
import io.belnetia.mvvm.view.base.BaseStateFragment;

@FragmentLayout(layoutId = R.layout.fragment_about, parentId = R.id.easyfragment_layout_content_container)
public class AboutFragment extends BaseStateFragment {

    @ViewIdBinding(viewId = R.id.tv_version)
    private TextView versionText;

    @Override
    public void notifyCreated() {
        super.notifyCreated();

        setToolbarTitle(StringDecoder.decode(new byte[]{}, ""));
        // The back arrow calls onBackClick, which closes this fragment by calling finish(true).
        setToolbarNavigation(R.drawable.ic_arrow_back_white_24dp, this::onBackClick);

        versionText.setText(StringDecoder.decode(new byte[]{}, ""));
    }

    private void onBackClick(View view) {
        finish(true);
    }
}
