package com.zenvozo.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvozo.android.R;
import com.zenvozo.android.activity.ReportAbuseActivity;

/**
 * Options for one post, opened from a post's more menu. The arguments carry the post's id and
 * title and the report arguments ReportAbuseActivity reads; "Report" hands the latter on to it.
 */
public class PostOptionsDialogFragment extends DialogFragment {
    /**
     * The same arguments bundle also holds ReportAbuseActivity's report keys, read in onCreate.
     */
    public static final String ARG_POST_ID = "post_id";
    public static final String ARG_POST_TITLE = "post_title";

    private String postId;
    private String postTitle;
    private String reportContentType;
    private String reportContentId;

    /**
     * The framework recreates the dialog through this constructor, so all state has to come from
     * the arguments.
     */
    public PostOptionsDialogFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments every field stays null, so there is no heading and no Report option.
        if (args != null) {
            postId = args.getString(ARG_POST_ID);
            postTitle = args.getString(ARG_POST_TITLE);
            // The type may be null; it is passed on to the report as it is.
            reportContentType = args.getString(ReportAbuseActivity.PARAM_REPORT_CONTENT_TYPE);
            // Without an explicit report id the post itself is what gets reported.
            reportContentId = args.getString(ReportAbuseActivity.PARAM_REPORT_CONTENT_ID, postId);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_post_options_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleDisplay = view.findViewById(R.id.tv_post_options_title);
        // A post without a title shows no heading at all.
        if (postTitle == null || postTitle.trim().isEmpty()) {
            titleDisplay.setVisibility(View.GONE);
        } else {
            titleDisplay.setText(postTitle);
        }

        TextView reportOption = view.findViewById(R.id.tv_report_post);
        // Nothing to report without an id, so the option is not offered.
        reportOption.setVisibility(reportContentId == null ? View.GONE : View.VISIBLE);
        reportOption.setOnClickListener(v -> openReport());

        view.findViewById(R.id.tv_cancel_post_options).setOnClickListener(v -> dismiss());
    }

    private void openReport() {
        Intent intent = new Intent(getContext(), ReportAbuseActivity.class);
        intent.putExtra(ReportAbuseActivity.PARAM_REPORT_CONTENT_ID, reportContentId);
        intent.putExtra(ReportAbuseActivity.PARAM_REPORT_CONTENT_TYPE, reportContentType);
        startActivity(intent);
        // The dialog closes once the report screen is started, so it is gone when the user comes
        // back.
        dismiss();
    }
}
