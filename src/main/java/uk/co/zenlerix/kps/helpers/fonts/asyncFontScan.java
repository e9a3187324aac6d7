/*
 * Runs FontHelper.ScanFonts on a background thread using the dialog's context, passes each
 * progress message to the dialog on the UI thread, and dismisses the dialog when the scan ends.
 */
package uk.co.zenlerix.kps.helpers.fonts;

import android.app.ProgressDialog;
import android.os.AsyncTask;

public class asyncFontScan extends AsyncTask<Void, String, Void>
{
	ProgressDialog _dialog;

	public asyncFontScan(ProgressDialog dialog)
	{
		super();
		_dialog = dialog;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		FontHelper.ScanFonts(_dialog.getContext(), this);
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		try
		{
			// Any exception from dismissing the dialog is ignored, so the task still completes.
			_dialog.dismiss();
		}
		catch (Exception e)
		{

		}
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		_dialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}

	public void Update(String message)
	{
		publishProgress(message);
	}

}
