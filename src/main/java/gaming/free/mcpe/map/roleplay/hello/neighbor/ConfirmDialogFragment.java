/*
 * Shows a two-button alert with a title and message and reports the choice to the hosting activity
 * through DialogListener. Each report carries the action id passed to configure. The host is bound
 * in onAttach, so any activity that shows this dialog must implement DialogListener.
 * onCreateDialog builds the alert from the fields set by configure, restoring them from the
 * arguments after recreation.
 */
package gaming.free.mcpe.map.roleplay.hello.neighbor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class ConfirmDialogFragment extends DialogFragment {
    DialogListener listener;
    private String message;
    private String actionId;
    private String title;
    /**
     * False until a button is pressed. The button handlers set it only after calling the listener,
     * so a listener that reads isPositiveChosen still sees the previous choice.
     */
    private boolean positiveChosen;

    /**
     * Call before show(). The values are also kept as fragment arguments, from which a fragment
     * recreated by the system takes them back.
     */
    public void configure(String message, String title, String actionId) {
        this.actionId = actionId;
        this.title = title;
        this.message = message;
        Bundle arguments = new Bundle();
        arguments.putString("message", message);
        arguments.putString("title", title);
        arguments.putString("actionId", actionId);
        setArguments(arguments);
    }

    public void setPositiveChosen(boolean positiveChosen) {
        this.positiveChosen = positiveChosen;
    }

    public boolean isPositiveChosen() {
        return positiveChosen;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (DialogListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's name so a host that does not implement DialogListener
            // fails at attach time, not at the first button press.
            throw new ClassCastException(activity.toString() + " must implement DialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On a first show the fields are already set by configure. Only a fragment recreated with
        // saved state has lost them, and it reads them back from the arguments.
        if (savedInstanceState != null && getArguments() != null) {
            message = getArguments().getString("message");
            title = getArguments().getString("title");
            actionId = getArguments().getString("actionId");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setMessage(message)
                .setTitle(title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        listener.onPositive(ConfirmDialogFragment.this, actionId);
                        setPositiveChosen(true);
                        System.out.println("Res_mff: positive" + isPositiveChosen());

                    }
                });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                listener.onNegative(ConfirmDialogFragment.this, actionId);
                setPositiveChosen(false);
                System.out.println("Res_mff: negative" + isPositiveChosen());
            }
        });
        return builder.create();
    }

    /**
     * The action id is returned unchanged by both buttons, which lets one host tell its several
     * dialogs apart.
     */
    public interface DialogListener {
        void onPositive(DialogFragment dialog, String actionId);

        void onNegative(DialogFragment dialog, String actionId);
    }
}
