/*
 * Callback contract with before and after hooks for background work, progress updates and
 * completion, each taking an untyped message.
 */
package uk.co.zenlerix.kps;

public interface IAsyncEventManager {

    void BeforePostExecute(Object message);

    void BeforeProgressUpdate(Object message);

    void BeforeDoInBackground(Object message);

    void AfterProgressUpdate(Object message);

    void AfterPostExecute(Object message);

    void AfterDoInBackground(Object message);

}
