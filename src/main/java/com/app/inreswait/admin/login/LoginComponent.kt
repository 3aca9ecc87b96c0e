/*
 * Holder for the login router and interactor that LoginBuilder creates together.
 */
package com.app.inreswait.admin.login

import com.app.inreswait.admin.baseriblet.Component

class LoginComponent(
        loginBuilder: LoginBuilder,
        override val router: LoginRouter,
        override val interactor: LoginInteractor)
    : Component
