/*
 * Adapts LoginViewModel.onCode into a (String) -> Unit function value.
 */
package live.xproject.xplay.ui.login

class OnCodeReference(private val viewModel: LoginViewModel): (kotlin.String)->kotlin.Unit {

    override fun invoke(code: kotlin.String) {
        viewModel.onCode(code)
    }

}
