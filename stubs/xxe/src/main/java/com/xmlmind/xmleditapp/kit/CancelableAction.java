// Plain stand-in for the XXE class of this name (com.xmlmind.xmleditapp.kit.CancelableAction), written from the project's callers.
package com.xmlmind.xmleditapp.kit;

/**
 * An action in three steps: init (which may give up), exec, then finish. This plain one runs them
 * on the calling thread and reports progress in the status bar; having no progress dialog, it is
 * never canceled.
 */
public abstract class CancelableAction extends AppAction
{
    protected abstract boolean init();

    protected abstract void exec();

    protected abstract void finish();

    @Override
    public void doIt()
    {
        if (init())
        {
            exec();
            finish();
        }
    }

    public String getDialogTitle()
    {
        return name;
    }

    public void progress(String title, String message, int step, int stepCount)
    {
        app.showStatus(title + " " + message + " " + step + "/" + stepCount);
    }

    public boolean isCanceled()
    {
        return false;
    }
}
