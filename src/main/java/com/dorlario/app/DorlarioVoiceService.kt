package com.dorlario.app

import android.service.voice.VoiceInteractionService

/**
 * Dorlario's registration as a VoiceInteractionService.
 */
class DorlarioVoiceService : VoiceInteractionService()
