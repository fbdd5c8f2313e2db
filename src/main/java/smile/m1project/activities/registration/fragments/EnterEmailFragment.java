package smile.m1project.activities.registration.fragments;

import androidx.fragment.app.Fragment;

/**
 * RegistrationActivity's SEND_EMAIL_FRAGMENT step. Nothing moves to it: the email is entered with
 * the password in EmailSetPasswordFragment, and back from here returns to the first step.
 */
public class EnterEmailFragment extends Fragment {

    public EnterEmailFragment() {
        // Required empty public constructor
    }
}
