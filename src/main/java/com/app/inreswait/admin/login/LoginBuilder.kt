/*
 * Creates a login router and interactor, links the interactor to a new LoginView that holds that
 * same interactor, and returns them together as a LoginComponent.
 */
package com.app.inreswait.admin.login

import com.app.inreswait.admin.baseriblet.Builder

class LoginBuilder : Builder {

    override fun build(): LoginComponent {
        val router = LoginRouter()
        val interactor = LoginInteractor(router)
        interactor.setView(LoginView(interactor))
        return LoginComponent(this, router, interactor)
    }

}
