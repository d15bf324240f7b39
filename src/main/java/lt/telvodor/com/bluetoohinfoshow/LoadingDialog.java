/*
 * Shows a small square loading window with a message and lets its owner learn when the user backs
 * out. Its side is a quarter of the screen width, with a floor of 250 px. Touches outside never
 * cancel it, because the override below always passes false, but the back key still closes it
 * after the listener is told.
 */
package lt.telvodor.com.bluetoohinfoshow;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.app.AppCompatDialog;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingDialog extends AppCompatDialog {
    private ProgressBar progressBar;
    private TextView tvLoading;
    private OnLoadingCancelListener mLoadingListener;

    public LoadingDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        setContentView(view);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // A 1080 px wide display gives 270; a 720 px one gives 180, which is raised to 250. Height
        // is set equal to width.
        int width = point.x / 4;
        width = width < 250 ? 250 : width;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = width;
        params.height = width;
        // Nothing behind the window is dimmed, and the window itself is drawn at 80% opacity.
        params.dimAmount = 0.0f;
        params.alpha = 0.8f;
        getWindow().setAttributes(params);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_progress);
        tvLoading = (TextView) view.findViewById(R.id.loading_tv);
        // Goes straight to super; the override below would pass false anyway.
        super.setCanceledOnTouchOutside(false);
    }

    public void setMessage(String msg) {
        tvLoading.setText(msg);
    }

    public void startLoading() {
        show();
    }

    public void stopLoading() {
        dismiss();
    }

    @Override
    public void onBackPressed() {
        if (mLoadingListener != null)
            mLoadingListener.onLoadingCancel();
        // The listener runs before the default back handling closes the dialog.
        super.onBackPressed();
    }

    public void setOnLoadingCancelListener(OnLoadingCancelListener listener) {
        mLoadingListener = listener;
    }

    /**
     * The argument is ignored, so outside-touch cancel can never be turned on for this dialog.
     */
    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(false);
    }

    public interface OnLoadingCancelListener {
        void onLoadingCancel();
    }
}
