/*
 * Builds its rows in onCreate from two parallel lists, so the lists must be filled before the
 * dialog is first shown. Both listeners are read at tap time, so they can be set before or after
 * show. Either may be null; a null one only skips its callback.
 */
package com.velrizo.gshare.share_dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrizo.gshare.R;

import java.util.List;

/**
 * The share platform picker: one entry per text and icon, in the order given. Tapping entry i
 * closes the picker and reports i; cancelling it (its button or the back key) reports onClickCancel;
 * its save-image button asks saveFile and leaves it open.
 */
public class GShareDialog extends Dialog
{
    public interface OnClickListener
    {
        void OnClick(View v, int which);
    }

    public interface GShareDialogCancelListener
    {
        void onClickCancel();

        void saveFile();
    }

    /**
     * Parallel to m_lstImgs: index i of each describes row i, and m_lstImgs must hold at least as
     * many entries as this list or get(i) throws.
     */
    private final List<String> m_lstTexts;
    /**
     * Drawable resource ids, one per row.
     */
    private final List<Integer> m_lstImgs;
    private OnClickListener m_onClickListener;
    private GShareDialogCancelListener m_cancelListener;

    public GShareDialog(Context context, List<String> lstTexts, List<Integer> lstImgs)
    {
        super(context);
        m_lstTexts = lstTexts;
        m_lstImgs = lstImgs;
    }

    public void setOnClickListener(OnClickListener onClickListener)
    {
        m_onClickListener = onClickListener;
    }

    public void SetDialogCancelListener(GShareDialogCancelListener cancelListener)
    {
        m_cancelListener = cancelListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gshare_dialog);

        Window window = getWindow();
        // Pins the dialog to the bottom edge at full width, with its height wrapping the rows.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout llPlatforms = (LinearLayout) findViewById(R.id.gshare_ll_platforms);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < m_lstTexts.size(); ++i) {
            // attachToRoot is false, so the row gets its layout params from llPlatforms but is
            // added only by the addView below.
            View itemView = inflater.inflate(R.layout.gshare_dialog_item, llPlatforms, false);
            ((ImageView) itemView.findViewById(R.id.gshare_iv_platform)).setImageResource(m_lstImgs.get(i));
            ((TextView) itemView.findViewById(R.id.gshare_tv_platform)).setText(m_lstTexts.get(i));
            // Copied into a final so each row's listener keeps its own index; the third row, for
            // example, always reports 2.
            final int nWhich = i;
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (null != m_onClickListener) {
                        m_onClickListener.OnClick(v, nWhich);
                    }
                    // dismiss, not cancel, so picking a platform never reaches onClickCancel; the
                    // listener runs first, while the dialog is still showing.
                    dismiss();
                }
            });
            llPlatforms.addView(itemView);
        }

        findViewById(R.id.gshare_btn_save_image).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (null != m_cancelListener) {
                    m_cancelListener.saveFile();
                }
            }
        });

        findViewById(R.id.gshare_btn_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // cancel() rather than dismiss(), so this button goes through the same
                // OnCancelListener as the back key.
                cancel();
            }
        });

        // Fires for every cancel(), from the button or the back key; a plain dismiss() does not
        // reach it.
        setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (null != m_cancelListener) {
                    m_cancelListener.onClickCancel();
                }
            }
        });
    }
}
