package jp.fentavio.aimonsters;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest extends GameHarness {
    @Test
    public void launchShowsTitle() throws Exception {
        launch();
        sleep(200);
        save("title.png");
    }
}
