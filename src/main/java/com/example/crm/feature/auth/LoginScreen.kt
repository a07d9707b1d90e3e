/*
 * The login page: the server selector, account and password fields bound to AuthViewModel's form
 * with their errors, the server's error and a login button that shows the request running.
 */
package com.example.crm.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.crm.R

/**
 * Apart from collecting AuthViewModel.form, the screen keeps no state of its own. Each field edit
 * and the button go back to the view model through method references, and the screen redraws from
 * the next form value, so validation, errors and the loading flag all live in the view model.
 */
@Composable
fun LoginScreen(authVm: AuthViewModel) {
    // The delegated form is the latest snapshot; each new value recomposes the whole column.
    val form by authVm.form.collectAsState()
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.login_title), style = MaterialTheme.typography.headlineSmall)
        ServerSelector()
        // The same null check drives both isError and supportingText, so the red outline and the
        // message under the field always appear together.
        OutlinedTextField(
            value = form.account,
            onValueChange = authVm::onAccount,
            label = { Text("账号") },
            singleLine = true,
            isError = form.accountError != null,
            supportingText = form.accountError?.let { { Text(it) } },
            modifier = Modifier.fillMaxWidth(),
        )
        // PasswordVisualTransformation only masks what is drawn; form.password and the value sent
        // to onPassword stay plain text.
        OutlinedTextField(
            value = form.password,
            onValueChange = authVm::onPassword,
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            isError = form.passwordError != null,
            supportingText = form.passwordError?.let { { Text(it) } },
            modifier = Modifier.fillMaxWidth(),
        )
        // A failure not tied to one field, such as a refused login, is shown above the button;
        // nothing is drawn while it is null.
        form.globalError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Disabling the button while form.loading is true stops a second tap from starting another
        // login, and the spinner takes the label's place for that time.
        Button(onClick = authVm::login, enabled = !form.loading, modifier = Modifier.fillMaxWidth()) {
            if (form.loading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("登录")
        }
    }
}
