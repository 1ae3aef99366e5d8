package com.talvovia.finaletools;
