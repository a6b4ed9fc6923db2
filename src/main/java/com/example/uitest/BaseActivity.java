package com.example.uitest;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity that applies the saved language configuration when it is created.
 *
 */

public class BaseActivity extends AppCompatActivity{

    /**
     * Update the language of the user interface according to the saved configuration.
     */

    public BaseActivity(){
        super();
        // Called from the constructor, so it runs before onCreate and any layout inflation.
        LocalUtils.updateConfig(this);
    }
}
