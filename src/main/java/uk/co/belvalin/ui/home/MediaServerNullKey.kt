package uk.co.belvalin.ui.home
