package com.calmeza.esurveyplan
