package readtv.ghs.tv.model;

/**
 * One sign-in reward rule. Only reward is read, and SignInlog already carries it.
 */
public class SignIn extends SignInlog {
}
