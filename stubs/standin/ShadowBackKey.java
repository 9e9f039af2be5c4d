/*
 * Stands in for the phone's back navigation, which Robolectric shortcuts: on a phone the back key
 * finishes an activity that is not the root of its task through its own finish(), as
 * finishAfterTransition() does, so an app's finish() override runs.
 */
package standin;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowBackKey extends ShadowActivity {
    @RealObject
    private Activity mActivity;

    @Implementation
    @Override
    protected void onBackPressed() {
        // Always finishes, unlike Android's, which first pops any fragment back stack.
        mActivity.finishAfterTransition();
    }
}
