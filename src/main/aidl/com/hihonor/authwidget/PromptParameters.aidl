package com.hihonor.authwidget;

parcelable PromptParameters;
