package com.example.data

/** O coletor de BooleanFlow é o mesmo do sinal de login. */
typealias BooleanCollector = AuthRepositoryLoggedInCollector
