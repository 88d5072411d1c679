/*
 * Fills one page of a slide sequence with a title, a description, a header image and an icon. The
 * page is chosen by the integer argument "data", from 0 to 3. Each known page also starts a pulse
 * animation on its icon.
 */
package com.zenvozo.android.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvozo.android.R;

public class ScreenSlidePageFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = view.findViewById(R.id.fragment_slide_page_title);
        TextView desc = view.findViewById(R.id.fragment_slide_page_desc);

        ImageView img = view.findViewById(R.id.fragment_slide_page_icon);

        ImageView imgHeader = view.findViewById(R.id.iv_header);

        // Loaded once and started on the icon only by the page cases below.
        Animation pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);

        // With no arguments the page keeps the layout's default content and nothing animates.
        if (getArguments() != null) {
            // A missing "data" key counts as page 0. Values outside 0 to 3 match no case, so the
            // page keeps its defaults without animation.
            int pagePos = getArguments().getInt("data", 0);

            switch (pagePos) {
                case 0:
                    title.setText(R.string.title_page_1);
                    imgHeader.setImageResource(R.drawable.ic_selfie);
                    desc.setText(R.string.desc_page_1);
                    img.setImageResource(R.drawable.camera);
                    img.startAnimation(pulse);
                    break;

                case 1:
                    title.setText(R.string.title_page_2);
                    imgHeader.setImageResource(R.drawable.blur_demo);
                    desc.setText(R.string.desc_page_2);
                    img.setImageResource(R.drawable.ic_donate);
                    img.startAnimation(pulse);
                    break;

                case 2:
                    title.setText(R.string.title_page_3);
                    imgHeader.setImageResource(R.drawable.ic_stats);
                    desc.setText(R.string.desc_page_3);
                    img.setImageResource(R.drawable.ic_chart);
                    img.startAnimation(pulse);
                    break;

                case 3:
                    title.setText(R.string.title_page_4);
                    imgHeader.setImageResource(R.drawable.ic_pay);
                    desc.setText(R.string.desc_page_4);
                    img.setImageResource(R.drawable.ic_credit_card);
                    // The last case needs no break because nothing follows it in the switch.
                    img.startAnimation(pulse);
            }
        }

    }
}
