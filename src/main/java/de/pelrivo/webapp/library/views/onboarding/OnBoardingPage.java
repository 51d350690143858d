package de.pelrivo.webapp.library.views.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.pelrivo.webapp.library.databinding.FragmentOnboardingPageBinding;

/**
 * One page of the onboarding: a full-size background image. A click on it calls the close
 * listener. The image is kept in the arguments, so a recreated page shows it again.
 */
public class OnBoardingPage extends Fragment {

    private static final String ARG_BACKGROUND_IMAGE = "background_image";

    private View.OnClickListener closeBtnClickListener;

    public OnBoardingPage() {
        // Required empty public constructor
    }

    /**
     * @return true, the close button is shown on every page
     */
    public boolean showCloseButton() {
        return true;
    }

    public void setCloseBtnClickListener(View.OnClickListener listener) {
        this.closeBtnClickListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FragmentOnboardingPageBinding binding = FragmentOnboardingPageBinding.inflate(inflater, container, false);
        Bundle args = getArguments();
        if (args != null && args.getInt(ARG_BACKGROUND_IMAGE) != 0) {
            binding.onboardingBackgroundImage.setImageResource(args.getInt(ARG_BACKGROUND_IMAGE));
        }
        binding.onboardingBackgroundImage.setOnClickListener(closeBtnClickListener);
        return binding.getRoot();
    }

    public static class Builder {

        private final OnBoardingBackgroundImage backgroundImage;

        public Builder(OnBoardingBackgroundImage backgroundImage) {
            this.backgroundImage = backgroundImage;
        }

        public OnBoardingPage build() {
            OnBoardingPage page = new OnBoardingPage();
            Bundle args = new Bundle();
            args.putInt(ARG_BACKGROUND_IMAGE, backgroundImage.getDrawableRes());
            page.setArguments(args);
            return page;
        }
    }
}
