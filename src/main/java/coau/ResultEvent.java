package coau;

import android.os.Bundle;

/**
 * The result of an authentication, published on its topic with the result code and extras.
 */
public class ResultEvent extends KeyedEntry {
    public final int result;

    public final Bundle extras;

    public ResultEvent(String topic, int result, Bundle extras) {
        super(topic);
        this.result = result;
        this.extras = extras;
    }

    public int getResult() {
        return this.result;
    }

    public Bundle getExtras() {
        return this.extras;
    }
}
